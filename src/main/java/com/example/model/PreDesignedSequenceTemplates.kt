package com.example.model

object PreDesignedSequenceTemplates {
    /**
     * Four-step buyer drip. Steps run at days 0, 2, 5 and 9, and delayLabel repeats each delayDays
     * value as text, so changing one means changing the other by hand. Tokens in double braces,
     * such as {{ClientName}}, {{TargetNeighborhood}}, {{BudgetRange}} and {{AgentName}}, are left
     * in the text as written and are meant to be filled in per lead before sending.
     */
    val HIGH_INTENT_BUYER = EmailSequence(
        id = "SEQ-BUYER-01",
        name = "High-Intent Buyer Conversion Drip",
        category = "Lead Nurturing",
        description = "Automated 4-step sequence converting new buyer leads through micro-market absorption stats, curated pocket comps, and private VIP tours.",
        trigger = "New Inbound Lead / Viewing Scheduled",
        targetAudience = "Hot & Warm Buyers ($1M - $3M+)",
        isActive = true,
        enrolledLeadIds = listOf("LEAD-001", "LEAD-002"),
        conversionRatePercent = 68,
        openRatePercent = 31,
        steps = listOf(
            SequenceStep(
                id = "STEP-B1",
                order = 1,
                delayDays = 0,
                delayLabel = "Instant (Day 0)",
                title = "Immediate Welcome & MLS Criteria Confirmation",
                subjectLine = "Confirmed: Curated {{TargetNeighborhood}} MLS matches for {{ClientName}}",
                body = "Hi {{ClientName}},\n\nThank you for connecting with us regarding your home search in {{TargetNeighborhood}}.\n\nI've configured our direct MLS broker feed to filter specifically for properties within your {{BudgetRange}} range. As an off-market advantage, our proprietary AI valuation algorithm cross-references each new listing against recent historical appreciation trends before consumer portals pick them up.\n\nCould you let me know if any specific architectural styles, yard requirements, or school feeder zones are non-negotiable for you?\n\nWarm regards,\n{{AgentName}} | EstateAI Premier Realty",
                tone = EmailTone.WARM
            ),
            SequenceStep(
                id = "STEP-B2",
                order = 2,
                delayDays = 2,
                delayLabel = "After 2 Days",
                title = "Micro-Market Absorption & Comps Briefing",
                subjectLine = "Neighborhood Valuation Intelligence: 3 key comps in {{TargetNeighborhood}}",
                body = "Hi {{ClientName}},\n\nFollowing up on our search in {{TargetNeighborhood}}, I wanted to share our latest micro-market absorption data:\n\n• Current Inventory: Constrained at 1.4 months supply\n• Median Days on Market: 12 days\n• Price per Sq. Ft. Trajectory: +5.8% year-over-year\n\nI've attached an actionable Comparative Market Analysis (CMA) showing three closed comps closely mirroring your criteria. Reviewing these ensures you won't overpay when the right home surfaces.\n\nWould you like me to set aside 15 minutes this Thursday for a brief market briefing?\n\nBest,\n{{AgentName}}",
                tone = EmailTone.ANALYTICAL
            ),
            SequenceStep(
                id = "STEP-B3",
                order = 3,
                delayDays = 5,
                delayLabel = "After 5 Days",
                title = "Private VIP Tour & Off-Market Pocket Teaser",
                subjectLine = "Private Weekend Tour: Exclusive preview access in {{TargetNeighborhood}}",
                body = "Hi {{ClientName}},\n\nTwo new properties matching your {{BudgetRange}} budget in {{TargetNeighborhood}} are opening up for private showings ahead of public open houses.\n\nAdditionally, our brokerage network has an upcoming pocket listing that may align with your aesthetic preferences prior to public MLS broadcast.\n\nI have open showing slots available this Saturday at 11:00 AM or Sunday at 2:00 PM. Which time window best fits your weekend schedule?\n\nBest,\n{{AgentName}}\nDirect: (206) 555-0199",
                tone = EmailTone.PROFESSIONAL
            ),
            SequenceStep(
                id = "STEP-B4",
                order = 4,
                delayDays = 9,
                delayLabel = "After 9 Days",
                title = "Financing Leverage & Rate Buydown Strategy",
                subjectLine = "Financing Advantage: Seller credits & rate buydown strategies for {{ClientName}}",
                body = "Hi {{ClientName}},\n\nWith prevailing mortgage rate fluctuations, we've structured successful purchase offers where sellers fund a 2-1 temporary interest rate buydown, lowering your monthly outlay by up to 25% during the initial years.\n\nIf you haven't yet locked in your underwriting pre-approval, our preferred private banking partners can issue a certified approval letter within 24 hours to reinforce our offer strength.\n\nLet me know if you would like an introduction to our lending specialist!\n\nRegards,\n{{AgentName}}",
                tone = EmailTone.URGENT
            )
        )
    )

    /**
     * Three-step price-drop sequence at days 0, 2 and 5. Besides the shared tokens, it uses
     * {{TargetProperty}}, {{ListPrice}} and {{PricePerSqft}}, so a lead without a target property
     * leaves those placeholders unfilled. The trigger field is only descriptive text here; the
     * 25,000 threshold is not checked by any code in this object.
     */
    val PRICE_REDUCTION_BLAST = EmailSequence(
        id = "SEQ-DROP-02",
        name = "MLS Price Drop & Urgency Sequence",
        category = "Property Updates",
        description = "Targeted 3-step blast sent when a property in the client's farm area reduces price, explaining negotiation leverage and scheduling rapid showings.",
        trigger = "MLS Price Reduction >= $25,000",
        targetAudience = "Active Saved-Property Leads",
        isActive = true,
        enrolledLeadIds = listOf("LEAD-001", "LEAD-004"),
        conversionRatePercent = 74,
        openRatePercent = 38,
        steps = listOf(
            SequenceStep(
                id = "STEP-P1",
                order = 1,
                delayDays = 0,
                delayLabel = "Instant (Day 0)",
                title = "Immediate Price Adjustment Alert",
                subjectLine = "🚨 Price Reduction Alert: {{TargetProperty}} just dropped to {{ListPrice}}",
                body = "Hi {{ClientName}},\n\nInstant MLS Notification: The listing price for {{TargetProperty}} was just adjusted downward to {{ListPrice}}.\n\nOur predictive valuation model indicates this adjustment brings the property into direct alignment with neighborhood comps ($ per sq ft: {{PricePerSqft}}), opening up a timely entry window.\n\nGiven buyer traffic in this submarket, properties repositioned at this price point typically go under contract within 7 to 10 days.\n\nWould you like to walk through this evening before the open house?\n\nBest,\n{{AgentName}}",
                tone = EmailTone.URGENT
            ),
            SequenceStep(
                id = "STEP-P2",
                order = 2,
                delayDays = 2,
                delayLabel = "After 2 Days",
                title = "Seller Motivation & Offer Structure Insight",
                subjectLine = "Strategic Analysis: Seller motivation on {{TargetProperty}}",
                body = "Hi {{ClientName}},\n\nI spoke with the listing agent regarding the price change on {{TargetProperty}}.\n\nThe seller has relocated and is motivated to reach mutual acceptance prior to month-end. This gives us substantial leverage to negotiate closing cost credits and favorable inspection timelines.\n\nIf you'd like, I can prepare an encrypted preliminary offer scenario showing estimated net closing cash requirements.\n\nLet me know your thoughts!\n\nBest,\n{{AgentName}}",
                tone = EmailTone.ANALYTICAL
            ),
            SequenceStep(
                id = "STEP-P3",
                order = 3,
                delayDays = 5,
                delayLabel = "After 5 Days",
                title = "Final Opportunity Before Escalation",
                subjectLine = "Update: Buyer activity increasing on {{TargetProperty}}",
                body = "Hi {{ClientName}},\n\nJust a quick heads-up: Second showings on {{TargetProperty}} have doubled following the price reduction.\n\nIf you are still considering this home, I recommend making a competitive offer before a formal offer review date is established.\n\nCall or text me directly at (206) 555-0199 if you'd like to submit terms today.\n\nWarm regards,\n{{AgentName}}",
                tone = EmailTone.URGENT
            )
        )
    )

    /**
     * Two-step reactivation sequence at days 0 and 7. The subject line and body name a fixed year
     * as literal text, not a token, so that year never changes with the send date. The trigger "No
     * Activity for 30+ Days" is a plain string, and no day count is enforced here.
     */
    val COLD_LEAD_REACTIVATION = EmailSequence(
        id = "SEQ-COLD-03",
        name = "Cold Lead Reactivation & Home Equity Intelligence",
        category = "Lead Nurturing",
        description = "Re-engages dormant client relationships by delivering personalized annual equity insights, regional zoning shifts, and off-market opportunities.",
        trigger = "No Activity for 30+ Days",
        targetAudience = "Dormant / Nurture Leads",
        isActive = true,
        enrolledLeadIds = listOf("LEAD-005"),
        conversionRatePercent = 54,
        openRatePercent = 19,
        steps = listOf(
            SequenceStep(
                id = "STEP-C1",
                order = 1,
                delayDays = 0,
                delayLabel = "Day 0",
                title = "Annual Equity & Appreciation Check-in",
                subjectLine = "{{ClientName}}, how much has {{TargetNeighborhood}} gained in 2026?",
                body = "Hi {{ClientName}},\n\nIt's been a little while since our last conversation about real estate in {{TargetNeighborhood}}.\n\nOver the past four quarters, our micro-market tracking model recorded an average +5.4% capital appreciation in your search area, with strong demand for single-family homes with modern floor plans.\n\nI generated a complimentary, updated 2026 Property Valuation & Market Trends Report for your file.\n\nAre you still exploring purchasing or selling in the coming months, or has your timeline adjusted?\n\nBest regards,\n{{AgentName}}",
                tone = EmailTone.WARM
            ),
            SequenceStep(
                id = "STEP-C2",
                order = 2,
                delayDays = 7,
                delayLabel = "After 7 Days",
                title = "Zoning, Schools & Infrastructure Update",
                subjectLine = "Key municipal & transit changes in {{TargetNeighborhood}}",
                body = "Hi {{ClientName}},\n\nThought you might find this relevant: New municipal transit enhancements and updated school boundary adjustments were recently confirmed for {{TargetNeighborhood}}.\n\nThese municipal investments historically support long-term property values and lower average days-on-market for nearby residential enclaves.\n\nLet me know if you would like a quick snapshot of how these changes impact future appreciation potential.\n\nBest,\n{{AgentName}}",
                tone = EmailTone.ANALYTICAL
            )
        )
    )

    /**
     * Two-step listing launch at days 0 and 2. Step one expects {{SqFt}}, {{Beds}} and {{Baths}}
     * as well as {{ListPrice}}. Any renderer must supply all of these, or the raw braces remain in
     * the email.
     */
    val NEW_LISTING_LAUNCH = EmailSequence(
        id = "SEQ-SELLER-04",
        name = "Listing Launch & Open House VIP Blitz",
        category = "Property Updates",
        description = "High-velocity property update sequence dispatched when a premier listing hits the market, coordinating private broker previews and public open house traffic.",
        trigger = "New Active Listing Published",
        targetAudience = "All Prospective Buyers & VIP Agents",
        isActive = true,
        enrolledLeadIds = listOf("LEAD-002", "LEAD-003"),
        conversionRatePercent = 71,
        openRatePercent = 34,
        steps = listOf(
            SequenceStep(
                id = "STEP-L1",
                order = 1,
                delayDays = 0,
                delayLabel = "Instant (Day 0)",
                title = "Exclusive Just-Listed First Look",
                subjectLine = "Just Listed: Architectural showcase at {{TargetProperty}}",
                body = "Hi {{ClientName}},\n\nWe are thrilled to officially unveil our newest listing: {{TargetProperty}}.\n\nProperty Highlights:\n• List Price: {{ListPrice}}\n• Living Space: {{SqFt}} SF | {{Beds}} Beds | {{Baths}} Baths\n• Signature Features: Chef's kitchen, custom architectural millwork, private landscaped terrace\n\nAs our valued client, you have priority access to tour the home prior to public weekend showings.\n\nLet me know if you would like a private tour booked for this afternoon.\n\nWarm regards,\n{{AgentName}}",
                tone = EmailTone.PROFESSIONAL
            ),
            SequenceStep(
                id = "STEP-L2",
                order = 2,
                delayDays = 2,
                delayLabel = "After 2 Days",
                title = "Weekend VIP Twilight Preview Invitation",
                subjectLine = "VIP Invitation: Twilight Open House at {{TargetProperty}}",
                body = "Hi {{ClientName}},\n\nYou are cordially invited to our exclusive Twilight Preview this Friday evening from 5:00 PM to 7:00 PM at {{TargetProperty}}.\n\nEnjoy refreshments while experiencing the sunset views from the terrace and touring the residence in an unhurried, private setting.\n\nPlease RSVP by replying directly to this email so we can reserve your guest entry.\n\nBest,\n{{AgentName}}",
                tone = EmailTone.WARM
            )
        )
    )

    /**
     * A fresh list is built on every call, but it holds the same four sequence objects each time,
     * so callers share those instances. The order here is the order callers receive them in.
     */
    fun getAllDefaultSequences() = listOf(
        HIGH_INTENT_BUYER,
        PRICE_REDUCTION_BLAST,
        COLD_LEAD_REACTIVATION,
        NEW_LISTING_LAUNCH
    )
}
