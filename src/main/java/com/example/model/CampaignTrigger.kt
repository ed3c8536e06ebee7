/*
 * Campaign trigger kinds, each pairing a short display title with a default subject line used for
 * that kind of follow-up message.
 */
package com.example.model

enum class CampaignTrigger(val title: String, val defaultSubject: String) {
    NEW_MLS_MATCH("New MLS Listing Match", "Just Listed: Perfect match for your home criteria"),
    PRICE_DROP_ALERT("Price Drop Alert", "Price Reduced on your saved property!"),
    OPEN_HOUSE_INVITE("Exclusive Open House", "You're Invited: VIP Open House Preview"),
    /**
     * This is the only default subject with a {{TargetNeighborhood}} placeholder, so whatever uses
     * it must substitute that token before sending.
     */
    OFF_MARKET_PREVIEW("Off-Market / Coming Soon", "Off-Market Opportunity in {{TargetNeighborhood}}"),
    POST_VIEWING_FOLLOWUP("Post-Tour Feedback", "Thoughts on today's property showing?"),
    COLD_LEAD_REACTIVATION("Market Update Check-in", "Recent market shift in your target neighborhood"),
    OFFER_STRATEGY("Competitive Offer Briefing", "Strategic offer recommendation & valuation analysis"),
    CUSTOM_AI_PROMPT("Custom AI Workflow", "Custom Real Estate Follow-up")
}
