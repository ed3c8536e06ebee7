/*
 * Holds a fixed catalogue of nine real-estate follow-up emails as a Kotlin object, so the list is
 * built once on first access and then shared by every caller. Each FollowUpEmailTemplate pairs a
 * subject and a body containing double-brace placeholders with a category, a target LeadStage and
 * free-form tags. Nothing here substitutes the placeholders, so the stored strings keep the tokens
 * literally. Any filling-in or picking of a template by category or stage happens in code that
 * reads TEMPLATES.
 */
package com.example.model

/**
 * Pre-formatted real estate email templates for client follow-ups,
 * showings, MLS listing alerts, offers, contracts and nurture check-ins.
 * Contains {{FirstName}}, {{TargetNeighborhood}}, {{PropertyAddress}}, {{ListPrice}} placeholders.
 */
object PreFormattedEmailTemplates {

    /**
     * Templates are keyed by distinct id strings but share categories and stages. Each category
     * has two entries except NURTURE_REENGAGE, and CONTACTED is the target stage of four
     * templates, so a lookup by stage can return several. Bodies are raw triple-quoted strings
     * whose lines start at column zero without trimIndent, so line breaks, bullets and emoji are
     * stored exactly as written. Placeholders stay literal only because they have no dollar sign.
     * A `$name` added to a body would be treated as Kotlin string interpolation.
     */
    val TEMPLATES = listOf(
        FollowUpEmailTemplate(
            id = "TMPL-WELCOME-01",
            title = "New Client Welcome & Criteria Confirmation",
            category = EmailTemplateCategory.INITIAL_OUTREACH,
            subjectTemplate = "Welcome to EstateAI — Your {{TargetNeighborhood}} Home Search Criteria",
            bodyTemplate = """Hi {{FirstName}},

Thank you for connecting with us regarding your home search in {{TargetNeighborhood}}. I have configured our direct MLS broker feed to track all active and upcoming off-market listings in your {{BudgetRange}} price target.

To ensure we hone in on the absolute best matches for your family:
• Are there specific architectural styles you love (Modern Contemporary, Craftsman, or NW Mid-Century)?
• Are top-tier school districts or specific commute corridors a non-negotiable?
• What is your preferred move-in timeline over the next 3-6 months?

I'm here to ensure you get first-look access before listings hit consumer portals.

Looking forward to working together!

Warm regards,
{{AgentName}}
{{BrokerageName}} | Direct: (206) 555-0199""",
            description = "Welcomes inbound buyers and confirms neighborhood preferences, school catchment, and timeline.",
            targetLeadStage = LeadStage.NEW_INQUIRY,
            tags = listOf("New Lead", "Welcome", "Criteria")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-TOUR-CONFIRM-02",
            title = "Property Showing Itinerary & Confirmation",
            category = EmailTemplateCategory.SHOWINGS_TOURS,
            subjectTemplate = "Confirmed: Private Showing for {{PropertyAddress}} on {{ShowingDateTime}}",
            bodyTemplate = """Hi {{FirstName}},

I'm pleased to confirm our private showing appointment:

📍 Property: {{PropertyAddress}}
🗓️ Date & Time: {{ShowingDateTime}}
📐 Home Details: {{PropertySpecs}} (Listed at {{ListPrice}})
🗺️ Neighborhood: {{TargetNeighborhood}}

I will meet you at the front entry and will have a comprehensive comparative market analysis (CMA) packet and seller disclosure package prepared for you on-site. Parking is convenient along the driveway.

Please let me know if you would like me to arrange access to any neighboring listings while we are in the area!

Best regards,
{{AgentName}}
{{BrokerageName}}""",
            description = "Confirms private showing appointment with property address, specs, parking, and packet prep.",
            targetLeadStage = LeadStage.VIEWING_SCHEDULED,
            tags = listOf("Showing", "Tour", "Itinerary")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-POST-TOUR-03",
            title = "Post-Tour Feedback & Impression Check-in",
            category = EmailTemplateCategory.SHOWINGS_TOURS,
            subjectTemplate = "Thoughts on {{PropertyAddress}}? Post-Tour Review",
            bodyTemplate = """Hi {{FirstName}},

Thank you for your time touring {{PropertyAddress}} with me today! I wanted to follow up while the home is fresh in your mind.

On a scale of 1-10, how closely did the floor plan, lot size, and natural light match your vision? Did anything stand out as a highlight or concern?

If you'd like to review the preliminary title commitment, inspect recent comps in {{TargetNeighborhood}}, or discuss an offer strategy, I'm ready whenever you are.

Warm regards,
{{AgentName}}
{{BrokerageName}}""",
            description = "Follows up after a property showing to gather feedback, discuss comps, and determine next steps.",
            targetLeadStage = LeadStage.CONTACTED,
            tags = listOf("Feedback", "Post-Tour", "Rating")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-MLS-MATCH-04",
            title = "Exclusive New MLS Match in Target Neighborhood",
            category = EmailTemplateCategory.MLS_ALERTS,
            subjectTemplate = "Just Listed in {{TargetNeighborhood}}: {{PropertyAddress}} ({{ListPrice}})",
            bodyTemplate = """Hi {{FirstName}},

A standout new property just hit the MLS today that closely matches your search criteria:

🏡 Address: {{PropertyAddress}}
💰 Asking Price: {{ListPrice}}
📐 Specifications: {{PropertySpecs}}
📍 Submarket: {{TargetNeighborhood}}

Given current inventory velocity in {{TargetNeighborhood}}, turnkey properties at this price point typically generate strong offer interest within 5-7 days.

Would you like me to book a priority private walkthrough for us tomorrow afternoon or this weekend?

Best regards,
{{AgentName}}
{{BrokerageName}}""",
            description = "Alerts lead about a newly listed home matching their budget and neighborhood parameters.",
            targetLeadStage = LeadStage.CONTACTED,
            tags = listOf("New Listing", "MLS Match", "Priority")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-PRICE-DROP-05",
            title = "Price Reduction & Motivated Seller Alert",
            category = EmailTemplateCategory.MLS_ALERTS,
            subjectTemplate = "Price Drop Alert: {{PropertyAddress}} is now {{ListPrice}}",
            bodyTemplate = """Hi {{FirstName}},

Exciting update on {{PropertyAddress}} in {{TargetNeighborhood}}—the sellers have announced a notable price improvement down to {{ListPrice}}!

This brings the home squarely into your {{BudgetRange}} target and positions it attractively below recent comparable sales. This adjustment creates strong negotiating leverage for a well-structured offer.

Let me know if you would like to tour this property before the upcoming weekend open house rush.

Sincerely,
{{AgentName}}
{{BrokerageName}}""",
            description = "Notifies client of a price reduction on a tracked home, highlighting equity opportunity.",
            targetLeadStage = LeadStage.CONTACTED,
            tags = listOf("Price Drop", "Motivation", "Opportunity")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-OFFER-STRATEGY-06",
            title = "Offer Recommendation & Negotiation Strategy",
            category = EmailTemplateCategory.OFFERS_CONTRACTS,
            subjectTemplate = "Offer Strategy & Valuation Briefing: {{PropertyAddress}}",
            bodyTemplate = """Hi {{FirstName}},

Following our detailed analysis of {{PropertyAddress}}, I have drafted our purchase offer recommendation:

• Proposed Purchase Price: {{OfferAmount}}
• Earnest Money Deposit: {{EarnestMoney}} (held in escrow with First American Title)
• Financing Contingency: Standard 21 days
• Inspection Window: 7 days
• Target Closing Timeline: {{ClosingDays}} days

Our AI valuation comps support fair market value at {{ListPrice}}, meaning this offer structure balances winning competitiveness while protecting your appraisal margin.

Please review the attached terms and let me know if you approve proceeding with digital signature packaging.

Best regards,
{{AgentName}}
{{BrokerageName}}""",
            description = "Outlines proposed offer price, earnest money deposit, contingencies, and closing timeline.",
            targetLeadStage = LeadStage.OFFER_SUBMITTED,
            tags = listOf("Offer", "Strategy", "Contract")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-UNDER-CONTRACT-07",
            title = "Mutual Acceptance: Transaction Milestones Checklist",
            category = EmailTemplateCategory.OFFERS_CONTRACTS,
            subjectTemplate = "Mutual Acceptance! Next Steps for {{PropertyAddress}}",
            bodyTemplate = """Hi {{FirstName}},

Congratulations! We have achieved mutual acceptance on {{PropertyAddress}} at {{OfferAmount}}!

Here is our critical milestone checklist for the next 7 business days:
1. Earnest Money Wire: {{EarnestMoney}} due to escrow within 2 business days.
2. Property Inspection: Scheduling our licensed inspector within the 7-day contingency window.
3. Lender Appraisal: Formal appraisal order submitted by your lending team.

Our transaction coordinator is tracking every deadline. Please note: always verify wire instructions over the phone with our title officer before releasing funds.

Thrilled for you on this major milestone!

Warm regards,
{{AgentName}}
{{BrokerageName}}""",
            description = "Congratulates buyer on mutual acceptance and provides actionable checklist for escrow & inspection.",
            targetLeadStage = LeadStage.UNDER_CONTRACT,
            tags = listOf("Mutual Acceptance", "Escrow", "Milestones")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-MARKET-CHECKIN-08",
            title = "Neighborhood Market Pulse & Equity Check-in",
            category = EmailTemplateCategory.NURTURE_REENGAGE,
            subjectTemplate = "Quarterly Market Shift & Equity Insights for {{TargetNeighborhood}}",
            bodyTemplate = """Hi {{FirstName}},

I hope you're having a wonderful week! I was reviewing latest Q3 market absorption figures for {{TargetNeighborhood}} and wanted to pass along a quick market pulse.

Inventory in {{TargetNeighborhood}} remains historically lean, with average days-on-market holding around 14-18 days. For buyers in your {{BudgetRange}} target, off-market opportunities and pre-MLS releases continue to offer the best equity upside.

Whenever you're ready to explore active showings or if your criteria have shifted, I'm here to assist with zero pressure.

Warmly,
{{AgentName}}
{{BrokerageName}}""",
            description = "Quarterly market check-in for nurture leads with submarket appreciation stats and low-pressure touchpoint.",
            targetLeadStage = LeadStage.NURTURE,
            tags = listOf("Nurture", "Market Pulse", "Re-engagement")
        ),
        FollowUpEmailTemplate(
            id = "TMPL-CMA-VALUATION-09",
            title = "Comparative Market Analysis (CMA) Summary",
            category = EmailTemplateCategory.INITIAL_OUTREACH,
            subjectTemplate = "Complimentary Property Valuation Report for {{PropertyAddress}}",
            bodyTemplate = """Hi {{FirstName}},

As requested, I have finalized your custom Comparative Market Analysis (CMA) for {{PropertyAddress}}.

Based on recent neighborhood sales and micro-market absorption velocity, your property's estimated market valuation is supported at {{ListPrice}}.

In the full report, I have highlighted 3 key value drivers and high-ROI renovation opportunities (such as primary bath and smart energy upgrades) that typically yield an additional 3-5% in equity.

Let me know when you'd like to schedule a 15-minute consultation to review the comps in detail.

Best regards,
{{AgentName}}
{{BrokerageName}}""",
            description = "Delivers customized property valuation report with market comps and high-ROI renovation advice.",
            targetLeadStage = LeadStage.CONTACTED,
            tags = listOf("CMA", "Valuation", "Comps")
        )
    )
}
