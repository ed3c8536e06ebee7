/*
 * Keeps the app's working real estate data in one process-wide object: listings, leads, lead
 * notes, closing documents, team metrics, alerts, email campaigns, custom templates, saved
 * valuations and drip sequences. Each collection sits in a private or internal MutableStateFlow
 * and is exposed as a read-only StateFlow, so screens collect it and redraw when it changes. Every
 * list change builds a new list and assigns it, so collectors see a new value. The init block
 * fills the lists with sample data. After initializeLocalDatabase receives a Context, changes to
 * leads, listings and notes are also written to the local database by background coroutines,
 * always after the in-memory list has been updated; the other collections live only in memory.
 * Many operations also call addAlert, which makes the alert feed a running log of new leads,
 * notes, documents, approvals, enrollments and price changes.
 */
package com.example.data

import android.content.Context

import com.example.data.local.AppDatabase
import com.example.model.AgentAlert
import com.example.model.AgentMetric
import com.example.model.AlertType
import com.example.model.CampaignStatus
import com.example.model.CampaignTrigger
import com.example.model.ClosingDocument
import com.example.model.DocumentStatus
import com.example.model.DocumentType
import com.example.model.EmailCampaign
import com.example.model.EmailSequence
import com.example.model.EmailTemplateCategory
import com.example.model.EmailTone
import com.example.model.FollowUpEmailTemplate
import com.example.model.FollowUpTask
import com.example.model.Lead
import com.example.model.LeadNote
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import com.example.model.ListingStatus
import com.example.model.MLSListing
import com.example.model.NoteType
import com.example.model.PreDesignedSequenceTemplates
import com.example.model.PropertyValuation
import com.example.model.SequenceStep
import com.example.model.TaskPriority
import com.example.model.UserRole

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a Kotlin object this is created once, the first time any member is used. Its property
 * initializers and the init block then run in source order, so the sample data is in place before
 * any caller can read a flow.
 */
object RealEstateRepository {
    /**
     * Stays null until initializeLocalDatabase runs. Every persistence step goes through
     * localDb?.let, so before that call, or if it is never made, all changes are kept in memory
     * only.
     */
    private var localDb: AppDatabase? = null

    // User roles
    private val _currentRole = MutableStateFlow(UserRole.MANAGING_BROKER)
    /**
     * Starts as MANAGING_BROKER, and only switchRole changes it.
     */
    val currentRole: StateFlow<UserRole> = _currentRole.asStateFlow()
    
    // Generic logged-in agent name
    val currentAgentName = "Marcus Vance, Principal REALTOR®"

    // Data states
    internal val _mlsListings = MutableStateFlow<List<MLSListing>>(emptyList())
    /**
     * Declared internal rather than private, so other code in the module can assign the list
     * directly. The list is newest first because addListing prepends, and simulateMlsPriceDrop
     * always acts on element zero.
     */
    val mlsListings: StateFlow<List<MLSListing>> = _mlsListings.asStateFlow()

    /**
     * Held only in memory. saveValuation prepends without checking ids, so saving the same
     * valuation twice gives two entries.
     */
    private val _savedValuations = MutableStateFlow<List<PropertyValuation>>(emptyList())
    val savedValuations: StateFlow<List<PropertyValuation>> = _savedValuations.asStateFlow()

    /**
     * Internal, like the listings flow. Newest first: addLead prepends, while setAllLeads and
     * batchSyncLeads replace the whole list with whatever order the caller passes.
     */
    internal val _leads = MutableStateFlow<List<Lead>>(emptyList())
    val leads: StateFlow<List<Lead>> = _leads.asStateFlow()

    /**
     * Ids act as keys here: saveCampaign removes any campaign with the same id before prepending,
     * and the other campaign methods find their target by id.
     */
    private val _campaigns = MutableStateFlow<List<EmailCampaign>>(emptyList())
    val campaigns: StateFlow<List<EmailCampaign>> = _campaigns.asStateFlow()

    /**
     * The same remove-then-prepend rule keyed by id applies through saveCustomTemplate. This list
     * is never written to the database.
     */
    private val _customTemplates = MutableStateFlow<List<FollowUpEmailTemplate>>(emptyList())
    val customTemplates: StateFlow<List<FollowUpEmailTemplate>> = _customTemplates.asStateFlow()

    /**
     * createDocument prepends new documents, and approveDocumentAsBroker rewrites one in place by
     * id. Documents are never written to the database, so created ones last only as long as the
     * process.
     */
    private val _documents = MutableStateFlow<List<ClosingDocument>>(emptyList())
    val documents: StateFlow<List<ClosingDocument>> = _documents.asStateFlow()

    /**
     * Set once in loadInitialData. No method in this object changes it afterwards.
     */
    private val _agentMetrics = MutableStateFlow<List<AgentMetric>>(emptyList())
    val agentMetrics: StateFlow<List<AgentMetric>> = _agentMetrics.asStateFlow()

    /**
     * Newest first, because addAlert prepends. Read state changes only through markAlertAsRead and
     * markAllAlertsRead.
     */
    private val _alerts = MutableStateFlow<List<AgentAlert>>(emptyList())
    val alerts: StateFlow<List<AgentAlert>> = _alerts.asStateFlow()

    /**
     * Internal, like the lead and listing flows. Each note refers to a lead through leadId, which
     * getNotesForLead filters on.
     */
    internal val _leadNotes = MutableStateFlow<List<LeadNote>>(emptyList())
    val leadNotes: StateFlow<List<LeadNote>> = _leadNotes.asStateFlow()

    /**
     * SupervisorJob keeps one failed database write from cancelling the other launched writes. All
     * persistence runs on IO threads and is fire-and-forget, so callers never wait for it; a failed
     * write turns isLocalDatabaseConnected off, so the app shows that changes are held in memory only.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob() +
        CoroutineExceptionHandler { _, _ -> _isLocalDatabaseConnected.value = false })
    
    /**
     * Starts false and becomes true only in initializeLocalDatabase, just before its seeding jobs
     * launch. The exception handler on coroutineScope can set it back to false; nothing here sets
     * it true again.
     */
    private val _isLocalDatabaseConnected = MutableStateFlow(false)
    val isLocalDatabaseConnected: StateFlow<Boolean> = _isLocalDatabaseConnected.asStateFlow()

    /**
     * Runs where it is declared, after the fields above it but before _sequences further down has
     * been initialized. loadInitialData must therefore not touch _sequences or sequences, or it
     * would find them unset.
     */
    init {
        loadInitialData()
    }

    /**
     * Only replaces the value and writes nothing to the database. A StateFlow does not emit a
     * value equal to the current one, so switching to the role already active notifies no
     * collector.
     */
    fun switchRole(newRole: UserRole) {
        _currentRole.value = newRole
    }

    /**
     * Overwrites every collection flow except valuations and sequences with fixed sample records.
     * Note and campaign timestamps are computed relative to System.currentTimeMillis(), so
     * relative labels stay correct on each launch. For example, 2 * 24 * 3600 * 1000L is
     * 172,800,000 ms, two days before the current moment.
     */
    private fun loadInitialData() {
        // 1. Initial MLS Listings
        val initialMls = listOf(
            MLSListing(
                mlsId = "NWMLS-2089412",
                address = "10442 SE 18th St",
                city = "Bellevue",
                state = "WA",
                zipCode = "98004",
                listPrice = 2_450_000.0,
                originalPrice = 2_550_000.0,
                beds = 4,
                baths = 3.5,
                sqft = 3450,
                lotSizeSqft = 9800,
                propertyType = "Single Family Home",
                status = ListingStatus.PRICE_DROP,
                daysOnMarket = 8,
                listingAgent = "Elena Rostova",
                listingOffice = "Compass Premier",
                photoUrl = "https://images.unsplash.com/photo-1600585154340-be6161a56a0c?w=800&auto=format&fit=crop&q=80",
                hoaMonthly = 0.0,
                propertyTaxYearly = 18450.0,
                schoolRating = 9,
                keyFeatures = listOf("Chef's Kitchen", "Wine Cellar", "Bellevue High Catchment", "Smart Home"),
                description = "Architectural masterpiece with soaring ceilings, Wolf & Sub-Zero appliances, radiant heated European oak floors, and private manicured grounds."
            ),
            MLSListing(
                mlsId = "NWMLS-2091845",
                address = "2841 42nd Ave W",
                city = "Seattle",
                state = "WA",
                zipCode = "98199",
                listPrice = 1_680_000.0,
                originalPrice = 1_680_000.0,
                beds = 3,
                baths = 2.5,
                sqft = 2620,
                lotSizeSqft = 6200,
                propertyType = "Craftsman Modern",
                status = ListingStatus.ACTIVE,
                daysOnMarket = 4,
                listingAgent = "Marcus Vance",
                listingOffice = "EstateAI Premier",
                photoUrl = "https://images.unsplash.com/photo-1600596542815-ffad4c1539a9?w=800&auto=format&fit=crop&q=80",
                hoaMonthly = 0.0,
                propertyTaxYearly = 12400.0,
                schoolRating = 8,
                keyFeatures = listOf("Puget Sound Views", "Solar Array", "Tesla Powerwall", "ADU Potential"),
                description = "Magnolia view residence combining period craftsman woodwork with sleek Scandinavian interior finishes. Rooftop sunset terrace."
            ),
            MLSListing(
                mlsId = "NWMLS-2078910",
                address = "1208 Lake Washington Blvd",
                city = "Kirkland",
                state = "WA",
                zipCode = "98033",
                listPrice = 3_195_000.0,
                originalPrice = 3_195_000.0,
                beds = 5,
                baths = 4.5,
                sqft = 4280,
                lotSizeSqft = 12500,
                propertyType = "Waterfront Luxury",
                status = ListingStatus.PENDING,
                daysOnMarket = 12,
                listingAgent = "David Cho",
                listingOffice = "Sotheby's Realty",
                photoUrl = "https://images.unsplash.com/photo-1600607687939-ce8a6c25118c?w=800&auto=format&fit=crop&q=80",
                hoaMonthly = 120.0,
                propertyTaxYearly = 24100.0,
                schoolRating = 10,
                keyFeatures = listOf("Lake Access", "Deep Water Moorage", "Infinity Edge Spa", "Home Theater"),
                description = "Unmatched Lake Washington lifestyle. Floor-to-ceiling glass walls frame panoramic Olympic Mountains and Seattle city skyline."
            ),
            MLSListing(
                mlsId = "NWMLS-2099301",
                address = "7815 NE 14th St",
                city = "Medina",
                state = "WA",
                zipCode = "98039",
                listPrice = 4_850_000.0,
                originalPrice = 4_850_000.0,
                beds = 5,
                baths = 6.0,
                sqft = 5600,
                lotSizeSqft = 18000,
                propertyType = "Luxury Estate",
                status = ListingStatus.ACTIVE,
                daysOnMarket = 15,
                listingAgent = "Marcus Vance",
                listingOffice = "EstateAI Premier",
                photoUrl = "https://images.unsplash.com/photo-1600566753376-12c8ab7fb75b?w=800&auto=format&fit=crop&q=80",
                hoaMonthly = 0.0,
                propertyTaxYearly = 36500.0,
                schoolRating = 10,
                keyFeatures = listOf("Gated Motor Court", "Tennis Court", "Separate Guest Casita", "Elevator"),
                description = "Prestigious Medina enclave estate. Bespoke marble slab accents, smart Lutron automation throughout, heated outdoor loggia."
            ),
            MLSListing(
                mlsId = "NWMLS-2095510",
                address = "410 7th Ave S",
                city = "Kirkland",
                state = "WA",
                zipCode = "98033",
                listPrice = 975_000.0,
                originalPrice = 995_000.0,
                beds = 2,
                baths = 2.0,
                sqft = 1380,
                lotSizeSqft = 0, // condo
                propertyType = "Luxury Penthouse Condo",
                status = ListingStatus.ACTIVE,
                daysOnMarket = 6,
                listingAgent = "Samantha Perez",
                listingOffice = "EstateAI Premier",
                photoUrl = "https://images.unsplash.com/photo-1512917774080-9991f1c4c750?w=800&auto=format&fit=crop&q=80",
                hoaMonthly = 580.0,
                propertyTaxYearly = 7200.0,
                schoolRating = 8,
                keyFeatures = listOf("Private Elevator", "EV Parking x2", "Downtown Walk Score 94", "Gas Fireplace"),
                description = "Steps from Kirkland waterfront parks and restaurants. Expansive wrap-around terrace with gas BBQ hookup."
            )
        )
        // The mlsId values assigned here are the ones leads carry as interestedMlsId and alerts
        // carry as linkedId. Editing an id here without updating those references leaves them
        // pointing at nothing.
        _mlsListings.value = initialMls

        // 2. CRM Leads
        val initialLeads = listOf(
            Lead(
                id = "LEAD-001",
                fullName = "Dr. Brandon & Claire Hayes",
                email = "brandon.hayes@medcenter.org",
                phone = "(206) 555-7281",
                stage = LeadStage.OFFER_SUBMITTED,
                temperature = LeadTemperature.HOT,
                budgetMin = 2_200_000.0,
                budgetMax = 2_600_000.0,
                targetNeighborhood = "Bellevue / Medina",
                preApproved = true,
                preApprovalLender = "JPMorgan Private Bank",
                preApprovalAmount = 2_600_000.0,
                assignedAgent = "Marcus Vance",
                notes = "Relocating surgeon family. Highly motivated. Submitted offer on 10442 SE 18th St.",
                interestedMlsId = "NWMLS-2089412"
            ),
            Lead(
                id = "LEAD-002",
                fullName = "Sophia Zhang",
                email = "sophia.zhang@techfirm.io",
                phone = "(425) 555-3914",
                stage = LeadStage.VIEWING_SCHEDULED,
                temperature = LeadTemperature.HOT,
                budgetMin = 1_500_000.0,
                budgetMax = 1_800_000.0,
                targetNeighborhood = "Seattle - Magnolia / Queen Anne",
                preApproved = true,
                preApprovalLender = "First Republic / Chase",
                preApprovalAmount = 1_850_000.0,
                assignedAgent = "Marcus Vance",
                notes = "VP of Engineering. Loves modern architectural lines with water views. Touring 2841 42nd Ave W tomorrow.",
                interestedMlsId = "NWMLS-2091845"
            ),
            Lead(
                id = "LEAD-003",
                fullName = "Liam & Olivia Gallagher",
                email = "liam.gallagher@ventures.com",
                phone = "(206) 555-9012",
                stage = LeadStage.UNDER_CONTRACT,
                temperature = LeadTemperature.WARM,
                budgetMin = 3_000_000.0,
                budgetMax = 3_500_000.0,
                targetNeighborhood = "Kirkland Waterfront",
                preApproved = true,
                preApprovalLender = "Morgan Stanley Wealth",
                preApprovalAmount = 3_500_000.0,
                assignedAgent = "David Cho",
                notes = "Mutual agreement signed. In 10-day inspection contingency period on 1208 Lake Washington Blvd.",
                interestedMlsId = "NWMLS-2078910"
            ),
            Lead(
                id = "LEAD-004",
                fullName = "Carlos & Maria Ramirez",
                email = "carlos.r@globalcapital.net",
                phone = "(425) 555-1178",
                stage = LeadStage.CONTACTED,
                temperature = LeadTemperature.WARM,
                budgetMin = 900_000.0,
                budgetMax = 1_100_000.0,
                targetNeighborhood = "Kirkland Urban / Totem Lake",
                preApproved = true,
                preApprovalLender = "Guild Mortgage",
                preApprovalAmount = 1_050_000.0,
                assignedAgent = "Samantha Perez",
                notes = "First-time luxury condo buyers. Looking for low maintenance living near Lake Washington.",
                interestedMlsId = "NWMLS-2095510"
            ),
            Lead(
                id = "LEAD-005",
                fullName = "Kendall Thornton",
                email = "k.thornton@aviationpartners.com",
                phone = "(206) 555-4430",
                stage = LeadStage.NURTURE,
                temperature = LeadTemperature.COLD,
                budgetMin = 4_500_000.0,
                budgetMax = 5_500_000.0,
                targetNeighborhood = "Medina / Hunts Point",
                preApproved = false,
                preApprovalLender = "All-Cash Liquidity Verified",
                preApprovalAmount = 5_500_000.0,
                assignedAgent = "Marcus Vance",
                notes = "Looking for multi-acre private compound. Needs automated market alert when off-market deals arise."
            )
        )
        // Notes and campaigns below point at these leads through leadId, and one alert does
        // through linkedId. Lead ids must stay in step with those records.
        _leads.value = initialLeads

        // 3. Closing Documents
        val initialDocs = listOf(
            ClosingDocument(
                id = "DOC-2026-081",
                title = "Purchase Agreement - 10442 SE 18th St",
                type = DocumentType.PURCHASE_AGREEMENT,
                clientName = "Dr. Brandon & Claire Hayes",
                clientPii = "SSN: ***-**-4912 | Pre-App: JPMorgan Chase #9102",
                propertyAddress = "10442 SE 18th St, Bellevue WA 98004",
                purchasePrice = 2_450_000.0,
                earnestMoney = 75_000.0,
                closingDays = 30,
                financingContingencyDays = 21,
                inspectionContingencyDays = 7,
                status = DocumentStatus.PENDING_BROKER_REVIEW,
                brokerApproved = false,
                encryptionTier = "AES-256-GCM Hardware Sealed",
                checksum = "9e107d9d372bb6826bd81d3542a419d6b5e022f778d9fa8249de656f48866a2e",
                plainTextContent = """
                    RESIDENTIAL PURCHASE & SALE AGREEMENT (NWMLS FORM 21 MODIFIED)
                    Parties: Dr. Brandon & Claire Hayes (Buyer) & Seller of Record
                    Subject Property: 10442 SE 18th St, Bellevue WA 98004 (Tax Parcel #91823-0104)
                    Purchase Price: $2,450,000.00 | Earnest Money: $75,000.00 wired to First American Title
                    Financing: Conventional 30-Year Fixed (80% LTV) with JPMorgan Chase
                    Contingency Terms: 7-day buyer satisfaction inspection, statutory title policy.
                    Status: Signed by Buyer. Awaiting Managing Broker supervisory sign-off.
                """.trimIndent(),
                createdDate = "Oct 14, 2026",
                auditLogs = listOf(
                    "2026-10-14 14:15 - Document generated via EstateAI Smart Contract Engine",
                    "2026-10-14 14:16 - AES-256-GCM cryptographic encryption seal applied",
                    "2026-10-14 16:30 - Digital signature authenticated by Dr. Brandon Hayes",
                    "2026-10-14 16:32 - Queued for Managing Broker supervisory review"
                )
            ),
            ClosingDocument(
                id = "DOC-2026-079",
                title = "Comprehensive CMA Report - 2841 42nd Ave W",
                type = DocumentType.CMA_REPORT,
                clientName = "Sophia Zhang",
                clientPii = "Investor ID: ***-8821 | Verified Pre-Approval",
                propertyAddress = "2841 42nd Ave W, Seattle WA 98199",
                purchasePrice = 1_680_000.0,
                earnestMoney = 50_000.0,
                closingDays = 25,
                financingContingencyDays = 14,
                inspectionContingencyDays = 5,
                status = DocumentStatus.CLIENT_SIGNED,
                brokerApproved = true,
                encryptionTier = "AES-256-GCM Hardware Sealed",
                checksum = "a43872bbcd811a0963d76e73c8821f825e365022881a7b45012399ef871b9921",
                plainTextContent = """
                    ACTIONABLE COMPARATIVE MARKET ANALYSIS (CMA) - MAGNOLIA SUBMARKET
                    Subject Property: 2841 42nd Ave W (2,620 SF, 3 Bed, 2.5 Bath)
                    Target Val: $1,680,000 ($641/SF) vs Neighborhood Comps Avg: $652/SF
                    Inventory Velocity: 1.1 Months Supply (Extremely Constrained)
                    Recommendation: Initiate strong primary offer at list price with 5-day inspection contingency.
                """.trimIndent(),
                createdDate = "Oct 12, 2026",
                auditLogs = listOf(
                    "2026-10-12 09:20 - Valuation synthesized from 6 closed NWMLS comps",
                    "2026-10-12 11:00 - Approved by Marcus Vance (Senior REALTOR®)",
                    "2026-10-12 11:45 - Client downloaded via Encrypted Portal"
                )
            ),
            ClosingDocument(
                id = "DOC-2026-074",
                title = "Escrow Instructions & Closing Milestone - 1208 Lake WA",
                type = DocumentType.ESCROW_CLOSING_CHECKLIST,
                clientName = "Liam & Olivia Gallagher",
                clientPii = "Trust Acct: ***-**-2940 | Escrow #88410",
                propertyAddress = "1208 Lake Washington Blvd, Kirkland WA",
                purchasePrice = 3_195_000.0,
                earnestMoney = 100_000.0,
                closingDays = 35,
                financingContingencyDays = 21,
                inspectionContingencyDays = 10,
                status = DocumentStatus.EXECUTED_ESCROW,
                brokerApproved = true,
                encryptionTier = "AES-256-GCM Hardware Sealed",
                checksum = "f8190023aae776319c5b4d13961ef00219845102871b563402778bbdae991204",
                plainTextContent = """
                    ESCROW CLOSING CHECKLIST & MILESTONE VERIFICATION
                    Escrow Agent: Chicago Title & Escrow (Kirkland Branch)
                    Milestones Completed:
                    [✓] Earnest Money Received & Deposited ($100,000)
                    [✓] Preliminary Title Commitment Issued & Cleared
                    [✓] Appraisal Completed: $3,210,000 (Above Contract Value)
                    [✓] HOA Resale Certificate Approved
                    Pending Final Steps:
                    [ ] Lender Clear-to-Close (Target: Oct 26)
                    [ ] Signing Appointment & Deed Recording (Target: Nov 02)
                """.trimIndent(),
                createdDate = "Oct 08, 2026",
                auditLogs = listOf(
                    "2026-10-08 10:00 - Escrow file opened with Chicago Title",
                    "2026-10-09 14:00 - $100k wire confirmed by Escrow Officer",
                    "2026-10-11 16:30 - Title clearance verified by Transaction Coordinator"
                )
            )
        )
        // Each document carries a fixed checksum string and audit log. createDocument builds these
        // for new documents, but the sample ones are literal values.
        _documents.value = initialDocs

        // 4. Team Agent Metrics
        val initialMetrics = listOf(
            AgentMetric(
                agentId = "AG-01",
                agentName = "Marcus Vance (You)",
                role = UserRole.MANAGING_BROKER,
                ytdVolumeMillions = 14.8,
                annualTargetVolumeMillions = 18.0,
                pendingDealsCount = 3,
                closedDealsCount = 2,
                activeListingsCount = 8,
                averageDaysOnMarket = 11,
                closingRatioPercent = 92,
                commissionEarnedYtd = 370_000.0,
                projectedCommissionPipeline = 125_000.0,
                monthlyVolume = listOf(1.2, 1.8, 2.4, 2.1, 2.9, 1.9, 2.5)
            ),
            AgentMetric(
                agentId = "AG-02",
                agentName = "David Cho",
                role = UserRole.TEAM_LEAD_SENIOR_AGENT,
                ytdVolumeMillions = 11.2,
                annualTargetVolumeMillions = 14.0,
                pendingDealsCount = 2,
                closedDealsCount = 1,
                activeListingsCount = 6,
                averageDaysOnMarket = 15,
                closingRatioPercent = 88,
                commissionEarnedYtd = 280_000.0,
                projectedCommissionPipeline = 85_000.0,
                monthlyVolume = listOf(0.9, 1.4, 1.9, 1.6, 2.2, 1.5, 1.7)
            ),
            AgentMetric(
                agentId = "AG-03",
                agentName = "Elena Rostova",
                role = UserRole.TEAM_LEAD_SENIOR_AGENT,
                ytdVolumeMillions = 9.8,
                annualTargetVolumeMillions = 12.0,
                pendingDealsCount = 4,
                closedDealsCount = 2,
                activeListingsCount = 5,
                averageDaysOnMarket = 14,
                closingRatioPercent = 85,
                commissionEarnedYtd = 245_000.0,
                projectedCommissionPipeline = 95_000.0,
                monthlyVolume = listOf(1.1, 1.2, 1.5, 1.8, 1.7, 1.2, 1.3)
            ),
            AgentMetric(
                agentId = "AG-04",
                agentName = "Samantha Perez",
                role = UserRole.ASSOCIATE_AGENT,
                ytdVolumeMillions = 5.4,
                annualTargetVolumeMillions = 7.5,
                pendingDealsCount = 2,
                closedDealsCount = 1,
                activeListingsCount = 4,
                averageDaysOnMarket = 19,
                closingRatioPercent = 79,
                commissionEarnedYtd = 135_000.0,
                projectedCommissionPipeline = 42_000.0,
                monthlyVolume = listOf(0.4, 0.7, 0.9, 0.8, 1.1, 0.7, 0.8)
            )
        )
        // Every monthlyVolume list here has seven entries, one value per period.
        _agentMetrics.value = initialMetrics

        // 5. Alerts
        val initialAlerts = listOf(
            AgentAlert(
                id = "ALT-01",
                title = "Price Drop Alert: 10442 SE 18th St",
                description = "MLS Price dropped -$100k to $2,450,000. Client Dr. Brandon Hayes notified automatically.",
                alertType = AlertType.PRICE_DROP,
                isRead = false,
                linkedId = "NWMLS-2089412",
                isCriticalAction = true
            ),
            AgentAlert(
                id = "ALT-02",
                title = "New Qualified Lead: Sophia Zhang",
                description = "Pre-approved for $1.85M looking in Magnolia. Showing requested for 2841 42nd Ave W.",
                alertType = AlertType.NEW_LEAD,
                isRead = false,
                linkedId = "LEAD-002",
                isCriticalAction = true
            ),
            AgentAlert(
                id = "ALT-03",
                title = "Escrow Milestone: 1208 Lake Washington",
                description = "Appraisal finalized at $3,210,000 with zero lender conditions.",
                alertType = AlertType.CLOSING_MILESTONE,
                isRead = true,
                linkedId = "DOC-2026-074"
            )
        )
        // Seeds two unread alerts and one already read, so the unread count starts above zero.
        _alerts.value = initialAlerts

        // 6. Initial Lead Notes
        val initialNotes = listOf(
            LeadNote(
                id = "NOTE-101",
                leadId = "LEAD-001",
                title = "Initial Buyer Consultation & Tour Recap",
                noteType = NoteType.MEETING_SUMMARY,
                content = """
                    **Attendees:** Marcus Vance (Agent), Dr. Brandon & Claire Hayes
                    **Key Discussion Points:**
                    • Targeting **Bellevue / Medina** corridor with 4+ bedrooms and 3,500+ sq ft.
                    • Budget confirmed at **${'$'}2.2M - ${'$'}2.6M** with Chase Wealth pre-approval.
                    • High priority on private backyard and top-tier school district.
                    • Toured 10442 SE 18th St; loved open chef's kitchen layout.
                """.trimIndent(),
                timestamp = System.currentTimeMillis() - (2 * 24 * 3600 * 1000L), // 2 days ago
                authorAgent = "Marcus Vance, Principal REALTOR®",
                tasks = listOf(
                    FollowUpTask(
                        id = "TASK-001",
                        description = "Send off-market Bellevue pocket listing preview",
                        dueDateText = "Tomorrow 2 PM",
                        isCompleted = true,
                        priority = TaskPriority.HIGH
                    ),
                    FollowUpTask(
                        id = "TASK-002",
                        description = "Coordinate Saturday 11 AM private showing for 10442 SE 18th St",
                        dueDateText = "Friday 5 PM",
                        isCompleted = false,
                        priority = TaskPriority.HIGH
                    ),
                    FollowUpTask(
                        id = "TASK-003",
                        description = "Request HOA CC&Rs and preliminary title report",
                        dueDateText = "Next Monday",
                        isCompleted = false,
                        priority = TaskPriority.MEDIUM
                    )
                )
            ),
            LeadNote(
                id = "NOTE-102",
                leadId = "LEAD-002",
                title = "Magnolia Architectural Tour Recap",
                noteType = NoteType.PROPERTY_TOUR,
                content = """
                    **Client Reaction:** Loved the sound views at 2841 42nd Ave W.
                    • Concerns noted regarding steep driveway incline in winter.
                    • Ready to draft offer at **${'$'}1.80M** with 7-day inspection contingency.
                    • Discussed escalation clause up to **${'$'}1.92M** if competing offers surface.
                """.trimIndent(),
                timestamp = System.currentTimeMillis() - (4 * 24 * 3600 * 1000L), // 4 days ago
                authorAgent = "Marcus Vance, Principal REALTOR®",
                tasks = listOf(
                    FollowUpTask(
                        id = "TASK-004",
                        description = "Draft Purchase & Sale Agreement with inspection contingency",
                        dueDateText = "Today 4 PM",
                        isCompleted = false,
                        priority = TaskPriority.HIGH
                    ),
                    FollowUpTask(
                        id = "TASK-005",
                        description = "Verify earnest money wire instructions with title company",
                        dueDateText = "Tomorrow 10 AM",
                        isCompleted = false,
                        priority = TaskPriority.MEDIUM
                    )
                )
            ),
            LeadNote(
                id = "NOTE-103",
                leadId = "LEAD-003",
                title = "Lakefront Estate Pre-Offer Strategy Session",
                noteType = NoteType.OFFER_STRATEGY,
                content = """
                    **Strategy Review:**
                    • Subject Property: 1208 Lake Washington Blvd.
                    • Reviewed recent comps along Denny-Blaine and Leschi waterfront.
                    • Recommended clean offer without financing contingency due to all-cash proof of funds.
                """.trimIndent(),
                timestamp = System.currentTimeMillis() - (1 * 24 * 3600 * 1000L), // 1 day ago
                authorAgent = "Marcus Vance, Principal REALTOR®",
                tasks = listOf(
                    FollowUpTask(
                        id = "TASK-006",
                        description = "Obtain dock depth sounding survey and DNR aquatic lease records",
                        dueDateText = "Wednesday",
                        isCompleted = false,
                        priority = TaskPriority.HIGH
                    )
                )
            )
        )
        // Task ids are unique across all sample notes. toggleTaskCompletion matches on a note id
        // and a task id together, so a task id only needs to be unique within its own note.
        _leadNotes.value = initialNotes

        // 7. Pre-designed Email Templates
        val initialCustomTemplates = listOf(
            FollowUpEmailTemplate(
                id = "TMPL-CUST-01",
                title = "Waterfront Estate Private Twilight Preview",
                category = EmailTemplateCategory.SHOWINGS_TOURS,
                subjectTemplate = "Exclusive Twilight Preview: {{PropertyAddress}} ({{ListPrice}})",
                bodyTemplate = """
                    Hi {{FirstName}},

                    I would love to invite you to an exclusive sunset twilight walkthrough of {{PropertyAddress}} in {{TargetNeighborhood}}.

                    🏡 Property: {{PropertyAddress}}
                    💰 Listed Price: {{ListPrice}}
                    📐 Specifications: {{PropertySpecs}}
                    🗓️ Showing Window: {{ShowingDateTime}}

                    This property features breathtaking panoramic views and a private chef's kitchen that shows exceptionally well during golden hour.

                    Please reply to confirm if you and your family would like to attend!

                    Warm regards,
                    {{AgentName}}
                    {{BrokerageName}}
                """.trimIndent(),
                description = "Invitation to an exclusive twilight walkthrough with sunset views and refreshments.",
                tags = listOf("Custom", "Waterfront", "Twilight")
            ),
            FollowUpEmailTemplate(
                id = "TMPL-CUST-02",
                title = "Motivated Seller Instant Price Reduction",
                category = EmailTemplateCategory.MLS_ALERTS,
                subjectTemplate = "Price Reduced on {{PropertyAddress}} — Now {{ListPrice}}",
                bodyTemplate = """
                    Hi {{FirstName}},

                    The sellers of {{PropertyAddress}} just authorized a significant price reduction to {{ListPrice}}.

                    Given your search parameters in {{TargetNeighborhood}} and budget of {{BudgetRange}}, this reduction positions the home as one of the best value opportunities currently active in the market.

                    Would you like to schedule a private tour or review the updated CMA comps?

                    Best regards,
                    {{AgentName}}
                    {{BrokerageName}}
                """.trimIndent(),
                description = "Rapid alert on sudden price reductions creating strong buyer leverage.",
                tags = listOf("Custom", "Price Cut", "Urgent")
            )
        )
        // The {{Name}} placeholders are left in the text as written. Nothing in this object fills
        // them in.
        _customTemplates.value = initialCustomTemplates

        // 8. Email Campaigns (Scheduled & Sent)
        val initialCampaigns = listOf(
            EmailCampaign(
                id = "CMP-SCHED-01",
                leadId = "LEAD-001",
                leadName = "Dr. Brandon & Claire Hayes",
                leadEmail = "brandon.hayes@uwmedicine.org",
                trigger = CampaignTrigger.NEW_MLS_MATCH,
                tone = EmailTone.PROFESSIONAL,
                subject = "Just Listed in Bellevue: 10442 SE 18th St ($2,450,000)",
                body = """
                    Hi Brandon,

                    A standout new residence just hit the MLS in Bellevue:

                    🏡 Address: 10442 SE 18th St
                    💰 List Price: $2,450,000
                    📐 Specs: 4 Beds, 3.5 Baths, 3,450 SF

                    Given the tight inventory in this school catchment, I have reserved a priority private showing window.

                    Warm regards,
                    Marcus Vance
                """.trimIndent(),
                isSent = false,
                relatedMlsId = "NWMLS-2089412",
                relatedAddress = "10442 SE 18th St, Bellevue WA",
                relatedValue = 2_450_000.0,
                scheduledTimeMs = System.currentTimeMillis() + 24 * 3600 * 1000L, // 1 day from now
                recommendedSendTime = "Tomorrow at 9:00 AM (Peak Open Rate)",
                status = CampaignStatus.SCHEDULED
            ),
            EmailCampaign(
                id = "CMP-SCHED-02",
                leadId = "LEAD-002",
                leadName = "Sophia Zhang",
                leadEmail = "sophia.zhang@techfirm.com",
                trigger = CampaignTrigger.OPEN_HOUSE_INVITE,
                tone = EmailTone.WARM,
                subject = "VIP Invitation: Private Open House Preview on Lake Washington",
                body = """
                    Hi Sophia,

                    You are cordially invited to an exclusive VIP preview for 1208 Lake Washington Blvd before general public open house tours commence.

                    🗓️ Date: Saturday at 1:00 PM
                    📍 Property: 1208 Lake Washington Blvd

                    Best regards,
                    Marcus Vance
                """.trimIndent(),
                isSent = false,
                relatedMlsId = "NWMLS-2078910",
                relatedAddress = "1208 Lake Washington Blvd, Seattle WA",
                relatedValue = 3_250_000.0,
                scheduledTimeMs = System.currentTimeMillis() + 48 * 3600 * 1000L, // 2 days from now
                recommendedSendTime = "Thursday at 2:00 PM",
                status = CampaignStatus.SCHEDULED
            ),
            EmailCampaign(
                id = "CMP-SENT-03",
                leadId = "LEAD-003",
                leadName = "Marcus & Diane Vance",
                leadEmail = "diane.vance@northwestlaw.com",
                trigger = CampaignTrigger.PRICE_DROP_ALERT,
                tone = EmailTone.URGENT,
                subject = "Price Drop Alert: 2841 42nd Ave W is now $1,895,000",
                body = """
                    Hi Diane,

                    The sellers on 2841 42nd Ave W just reduced asking price by -$50,000. Motivated seller creates strong upside potential.

                    Best,
                    Marcus
                """.trimIndent(),
                isSent = true,
                sentAt = System.currentTimeMillis() - 24 * 3600 * 1000L, // 1 day ago
                relatedMlsId = "NWMLS-2091845",
                relatedAddress = "2841 42nd Ave W, Seattle WA",
                relatedValue = 1_895_000.0,
                status = CampaignStatus.SENT
            )
        )
        // The trailing L makes each product a Long, matching System.currentTimeMillis(). 24 * 3600
        // * 1000L is 86,400,000 ms, one day. Scheduled entries have scheduledTimeMs in the future
        // and status SCHEDULED; the sent entry has isSent true and sentAt in the past.
        _campaigns.value = initialCampaigns
    }

    /**
     * Repeat calls return at once, so only the first Context is used, and the seeding jobs start
     * once per process.
     */
    fun initializeLocalDatabase(context: Context) {
        if (localDb != null) return
        val db = AppDatabase.getDatabase(context)
        // Assigned before the jobs launch, so any lead, listing or note change made from this
        // point on also starts its own database write.
        localDb = db
        // Set true before the seeding jobs finish or even start. A failure in any of them later
        // flips it back to false through the scope's exception handler.
        _isLocalDatabaseConnected.value = true

        // Seed each table from memory when empty, then follow the stored rows
        coroutineScope.launch { InitializeLocalDatabaseLeads(db).execute() }
        // Passing an AppDatabase selects the overload that takes the database, not this Context
        // function, so there is no recursion. The three launched jobs are independent and may
        // finish in any order.
        coroutineScope.launch { initializeLocalDatabase(db) }
        coroutineScope.launch { InitializeLocalDatabaseNotes(db).execute() }
    }

    // Lead operations
    fun addLead(lead: Lead) {
        // Prepends without checking for an existing id, so adding a lead whose id is already
        // present leaves two entries.
        _leads.value = listOf(lead) + _leads.value
        // The database write is started only after the in-memory list changes, so observers see
        // the new lead at once whether or not the write later succeeds.
        localDb?.let { db ->
            coroutineScope.launch { addLead(db, lead) }
        }
        // Alert for new lead
        addAlert(AgentAlert(
            id = UUID.randomUUID().toString(),
            title = "New Lead Enrolled: ${lead.fullName}",
            description = "Budget: $${ (lead.budgetMax / 1000.0).toInt() }k in ${lead.targetNeighborhood}.",
            alertType = AlertType.NEW_LEAD,
            linkedId = lead.id,
            isCriticalAction = true
        ))
    }

    /**
     * Both the in-memory copy and the database update use the same now, so the
     * lastContactTimestamp values match. If no lead has leadId, the list is unchanged but the
     * database update is still launched.
     */
    fun updateLeadStage(leadId: String, newStage: LeadStage) {
        val now = System.currentTimeMillis()
        _leads.value = _leads.value.map {
            if (it.id == leadId) it.copy(stage = newStage, lastContactTimestamp = now) else it
        }
        localDb?.let { db ->
            coroutineScope.launch { UpdateLeadStageUpdate(db, leadId, newStage, now).execute() }
        }
    }

    /**
     * Removes every lead with that id. Notes attached to the lead through leadId stay in
     * _leadNotes.
     */
    fun deleteLead(leadId: String) {
        _leads.value = _leads.value.filter { it.id != leadId }
        localDb?.let { db ->
            coroutineScope.launch { deleteLead(db, leadId) }
        }
    }

    /**
     * Replaces the whole in-memory list with updatedLeads, in the order given. The full list is
     * handed to the database job in one go.
     */
    fun setAllLeads(updatedLeads: List<Lead>) {
        _leads.value = updatedLeads
        localDb?.let { db ->
            coroutineScope.launch { SetAllLeadsInsert(db, updatedLeads).execute() }
        }
    }

    /**
     * Works like setAllLeads and also adds one summary alert with no linkedId and isCriticalAction
     * false. The caller supplies its title and description, so one batch of any size yields
     * exactly one alert.
     */
    fun batchSyncLeads(updatedLeads: List<Lead>, alertTitle: String, alertDescription: String) {
        _leads.value = updatedLeads
        localDb?.let { db ->
            coroutineScope.launch { batchSyncLeads(db, updatedLeads) }
        }
        // Add aggregate alert
        addAlert(AgentAlert(
            id = UUID.randomUUID().toString(),
            title = alertTitle,
            description = alertDescription,
            alertType = AlertType.NEW_LEAD,
            isCriticalAction = false
        ))
    }

    // Listing operations
    fun addListing(listing: MLSListing) {
        // A new listing goes to the front, which makes it the next target of simulateMlsPriceDrop.
        _mlsListings.value = listOf(listing) + _mlsListings.value
        localDb?.let { db ->
            coroutineScope.launch { addListing(db, listing) }
        }
    }

    // CRM Notes & Tasks operations
    fun addLeadNote(note: LeadNote) {
        // The note alert counts note.tasks: a note with 3 tasks produces "with 3 follow-up tasks",
        // and one with none produces "with 0 follow-up tasks".
        _leadNotes.value = listOf(note) + _leadNotes.value
        localDb?.let { db ->
            coroutineScope.launch { addLeadNote(db, note) }
        }
        // Add alert for note creation
        addAlert(AgentAlert(
            id = UUID.randomUUID().toString(),
            title = "Note Logged: ${note.title}",
            description = "Added to lead profile with ${note.tasks.size} follow-up tasks.",
            alertType = AlertType.NEW_LEAD,
            linkedId = note.leadId,
            isCriticalAction = false
        ))
    }

    /**
     * Replaces by id and keeps the note's position. If no note has that id, the list is unchanged,
     * but the database job is still launched with updatedNote.
     */
    fun updateLeadNote(updatedNote: LeadNote) {
        _leadNotes.value = _leadNotes.value.map { note ->
            if (note.id == updatedNote.id) updatedNote else note
        }
        localDb?.let { db ->
            coroutineScope.launch { UpdateLeadNoteInsert(db, updatedNote).execute() }
        }
    }

    /**
     * Flips isCompleted on one task inside one note. Because the database job is launched inside
     * the map, it runs only for a note whose id matches, and it receives the note after the flip.
     * An unknown noteId changes nothing and writes nothing.
     */
    fun toggleTaskCompletion(noteId: String, taskId: String) {
        _leadNotes.value = _leadNotes.value.map { note ->
            if (note.id == noteId) {
                // A copy is needed because the note's fields are replaced, not edited. An unknown
                // taskId inside a known note still produces an equal copy and still launches a
                // write.
                val updatedNote = note.copy(
                    tasks = note.tasks.map { task ->
                        if (task.id == taskId) task.copy(isCompleted = !task.isCompleted) else task
                    }
                )
                localDb?.let { db ->
                    coroutineScope.launch { ToggleTaskCompletionInsert(db, updatedNote).execute() }
                }
                updatedNote
            } else note
        }
    }

    /**
     * Removes every note with that id. Their tasks go with them, because tasks live inside the
     * note.
     */
    fun deleteLeadNote(noteId: String) {
        _leadNotes.value = _leadNotes.value.filter { it.id != noteId }
        localDb?.let { db ->
            coroutineScope.launch { deleteLeadNote(db, noteId) }
        }
    }

    /**
     * Returns a snapshot of the list at call time, newest first. It does not update later; a
     * screen that must follow changes should collect leadNotes and filter there.
     */
    fun getNotesForLead(leadId: String): List<LeadNote> {
        return _leadNotes.value.filter { it.leadId == leadId }
    }

    // Valuation operations
    fun saveValuation(valuation: PropertyValuation) {
        // Memory only, with no alert and no database write.
        _savedValuations.value = listOf(valuation) + _savedValuations.value
    }

    // Document operations
    fun createDocument(
        docType: DocumentType,
        clientName: String,
        propertyAddress: String,
        purchasePrice: Double,
        earnestMoney: Double,
        closingDays: Int,
        customStipulations: String,
        content: String
    ): ClosingDocument {
        // Locale.US keeps the month abbreviation in English whatever the device language. The
        // pattern gives a short month name, a two-digit day and a four-digit year.
        val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
        val todayStr = dateFormat.format(Date())
        // Formatted once to minute precision and reused in the hash input and in all three audit
        // lines, so they share one timestamp. Two documents for the same client, address and price
        // created within the same minute therefore get the same checksum.
        val nowLog = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

        // Generate SHA-256 checksum for security simulation
        val rawForHash = "$clientName-$propertyAddress-$purchasePrice-$nowLog"
        // SHA-256 is one of the digest algorithms every Java platform must provide, so this lookup
        // does not throw in practice.
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(rawForHash.toByteArray())
        // The digest is 32 bytes. Formatter treats a negative Byte as unsigned with %02x, so each
        // byte becomes exactly two lowercase hex digits, giving a 64-character string.
        val sha256 = hashBytes.joinToString("") { "%02x".format(it) }

        // The id is "DOC-" plus the first 8 characters of a random UUID, 12 characters in all. The
        // title takes the address up to its first comma, or the whole address if it has no comma,
        // so "A, B" gives "A". Financing days are 70 percent of closingDays, cut down to an int:
        // 30 gives 21 and 25 gives 17.5, which becomes 17. Inspection is fixed at 7 days, and
        // every new document starts pending broker review and unapproved.
        val newDoc = ClosingDocument(
            id = "DOC-" + UUID.randomUUID().toString().take(8),
            title = "${docType.title} - ${propertyAddress.substringBefore(",")}",
            type = docType,
            clientName = clientName,
            clientPii = "Client ID: ***-**-${(1000..9999).random()} | Verified Encryption",
            propertyAddress = propertyAddress,
            purchasePrice = purchasePrice,
            earnestMoney = earnestMoney,
            closingDays = closingDays,
            financingContingencyDays = (closingDays * 0.7).toInt(),
            inspectionContingencyDays = 7,
            status = DocumentStatus.PENDING_BROKER_REVIEW,
            brokerApproved = false,
            encryptionTier = "AES-256-GCM Hardware Encrypted",
            checksum = sha256,
            plainTextContent = content,
            createdDate = todayStr,
            auditLogs = listOf(
                "$nowLog - Contract generated via EstateAI Document Engine",
                "$nowLog - Cryptographic checksum $sha256 registered",
                "$nowLog - Zero-knowledge encryption key sealed"
            )
        )
        // Prepended in memory only. The alert that follows links back to the document through
        // newDoc.id.
        _documents.value = listOf(newDoc) + _documents.value

        // Add document creation alert
        addAlert(AgentAlert(
            id = UUID.randomUUID().toString(),
            title = "New Document Created: ${newDoc.title}",
            description = "Generated for $clientName. Ready for broker review and signing.",
            alertType = AlertType.CLOSING_MILESTONE,
            linkedId = newDoc.id
        ))

        // Returns the same object that was stored, so the caller can show or open it without
        // searching the list.
        return newDoc
    }

    /**
     * Moves the matching document to CLIENT_SIGNED, sets brokerApproved, and appends one audit
     * line. The document's earlier status is not checked.
     */
    fun approveDocumentAsBroker(docId: String) {
        val nowLog = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        // If no document has docId, the list is unchanged.
        _documents.value = _documents.value.map { doc ->
            if (doc.id == docId) {
                doc.copy(
                    status = DocumentStatus.CLIENT_SIGNED,
                    brokerApproved = true,
                    auditLogs = doc.auditLogs + "$nowLog - Approved & signed off by Managing Broker"
                )
            } else doc
        }
        // Added even when no document matched docId.
        addAlert(AgentAlert(
            id = UUID.randomUUID().toString(),
            title = "Broker Sign-off Completed",
            description = "Document $docId approved by Broker. Client closing packet unlocked.",
            alertType = AlertType.CLOSING_MILESTONE,
            linkedId = docId
        ))
    }

    // =======================================================
    // EMAIL SEQUENCES & DRIP AUTOMATION ENGINE
    // =======================================================

    private val _sequences = MutableStateFlow(PreDesignedSequenceTemplates.getAllDefaultSequences())
    /**
     * Its initializer runs after the init block above, so it is filled from
     * PreDesignedSequenceTemplates and never from loadInitialData. None of the sequence methods
     * write to the database.
     */
    val sequences: StateFlow<List<EmailSequence>> = _sequences.asStateFlow()

    /**
     * Prepends without checking ids. A sequence sharing an id with an existing one makes the later
     * id-based methods change both.
     */
    fun addSequence(sequence: EmailSequence) {
        _sequences.value = listOf(sequence) + _sequences.value
    }

    /**
     * Replaces every sequence with a matching id and keeps its position. An unknown id leaves the
     * list as it was.
     */
    fun updateSequence(sequence: EmailSequence) {
        _sequences.value = _sequences.value.map {
            if (it.id == sequence.id) sequence else it
        }
    }

    /**
     * Flips isActive on the matching sequence, so calling it twice restores the original state.
     */
    fun toggleSequenceActive(sequenceId: String) {
        _sequences.value = _sequences.value.map {
            if (it.id == sequenceId) it.copy(isActive = !it.isActive) else it
        }
    }

    /**
     * Joins the current enrollees with the new ids and drops repeats with distinct, which keeps
     * the first occurrence, so earlier enrollees keep their order. For example, [a] plus [a, b]
     * gives [a, b].
     */
    fun enrollLeadsInSequence(sequenceId: String, leadIds: List<String>) {
        _sequences.value = _sequences.value.map { seq ->
            if (seq.id == sequenceId) {
                // Duplicates inside leadIds are also removed by distinct.
                val combined = (seq.enrolledLeadIds + leadIds).distinct()
                seq.copy(enrolledLeadIds = combined)
            } else seq
        }
        // Log enrollment alert
        val count = leadIds.size
        // count is leadIds.size, the number of ids passed in, so the [a] plus [a, b] case still
        // reports 2. The alert is added even if no sequence has sequenceId.
        addAlert(AgentAlert(
            id = UUID.randomUUID().toString(),
            title = "$count Leads Enrolled in Automated Sequence",
            description = "Sequence $sequenceId now actively nurturing enrolled contacts.",
            alertType = AlertType.NEW_LEAD
        ))
    }

    /**
     * Appends the step at the end, with no check for a repeated step id.
     */
    fun addStepToSequence(sequenceId: String, step: SequenceStep) {
        _sequences.value = _sequences.value.map { seq ->
            if (seq.id == sequenceId) {
                // Only the steps list is replaced. Enrolled leads and the active flag carry over
                // unchanged in the copy.
                seq.copy(steps = seq.steps + step)
            } else seq
        }
    }

    /**
     * Removes every step with stepId from the matching sequence. The steps that remain keep their
     * order.
     */
    fun deleteStepFromSequence(sequenceId: String, stepId: String) {
        _sequences.value = _sequences.value.map { seq ->
            if (seq.id == sequenceId) {
                // An unknown stepId leaves an equal copy in place of the sequence.
                seq.copy(steps = seq.steps.filter { it.id != stepId })
            } else seq
        }
    }

    // Campaign operations
    fun saveCampaign(campaign: EmailCampaign) {
        // Acts as an upsert that also moves the item to the front. Saving B' into [A, B, C] gives
        // [B', A, C].
        _campaigns.value = listOf(campaign) + _campaigns.value.filter { it.id != campaign.id }
    }

    /**
     * Changes only the stored record: isSent becomes true, status becomes SENT, and sentAt is set
     * to the current time. Calling it again on a sent campaign moves sentAt forward.
     */
    fun markCampaignSent(campaignId: String) {
        _campaigns.value = _campaigns.value.map { c ->
            if (c.id == campaignId) {
                c.copy(
                    isSent = true,
                    status = CampaignStatus.SENT,
                    sentAt = System.currentTimeMillis()
                )
            } else c
        }
    }

    /**
     * Sets status only, leaving isSent and sentAt as they were, and keeps the campaign in the
     * list.
     */
    fun cancelCampaign(campaignId: String) {
        _campaigns.value = _campaigns.value.map { c ->
            if (c.id == campaignId) c.copy(status = CampaignStatus.CANCELLED) else c
        }
    }

    /**
     * Removes the campaign entirely, unlike cancelCampaign.
     */
    fun deleteCampaign(campaignId: String) {
        _campaigns.value = _campaigns.value.filter { it.id != campaignId }
    }

    /**
     * Has exactly the effect of markCampaignSent.
     */
    fun sendScheduledCampaignNow(campaignId: String) {
        markCampaignSent(campaignId)
    }

    // Custom Template operations
    fun saveCustomTemplate(template: FollowUpEmailTemplate) {
        // Works the same way as saveCampaign: any template with the same id is dropped and the new
        // one goes first.
        _customTemplates.value = listOf(template) + _customTemplates.value.filter { it.id != template.id }
    }

    /**
     * Removes every template with that id. The sample templates can be deleted the same way.
     */
    fun deleteCustomTemplate(templateId: String) {
        _customTemplates.value = _customTemplates.value.filter { it.id != templateId }
    }

    // Alert operations
    fun addAlert(alert: AgentAlert) {
        // Prepends with no duplicate check. Callers in this object give each alert a random UUID
        // id.
        _alerts.value = listOf(alert) + _alerts.value
    }

    /**
     * Leaves the alert in place and sets only isRead. An unknown id changes nothing.
     */
    fun markAlertAsRead(alertId: String) {
        _alerts.value = _alerts.value.map {
            if (it.id == alertId) it.copy(isRead = true) else it
        }
    }

    /**
     * Copies every alert, including those already read.
     */
    fun markAllAlertsRead() {
        _alerts.value = _alerts.value.map { it.copy(isRead = true) }
    }

    // MLS Simulated Update Helper
    fun simulateMlsPriceDrop() {
        // Always targets the first listing in the list, which is the most recently added one. An
        // empty list makes the method do nothing, and no alert is raised.
        val target = _mlsListings.value.firstOrNull()
        if (target != null) {
            // Each call takes another 50,000 off the current price: 2,450,000.0 becomes
            // 2,400,000.0, and a second call makes it 2,350,000.0. originalPrice is not changed.
            val newPrice = target.listPrice - 50000.0
            _mlsListings.value = _mlsListings.value.map { listing ->
                if (listing.mlsId == target.mlsId) {
                    listing.copy(
                        listPrice = newPrice,
                        status = ListingStatus.PRICE_DROP
                    )
                } else listing
            }
            // newPrice.toLong() drops the decimals, so 2,400,000.0 appears as "$2400000", without
            // separators. This change is not written to the database.
            addAlert(AgentAlert(
                id = UUID.randomUUID().toString(),
                title = "🚨 MLS Alert: Instant -$50k Drop on ${target.address}!",
                description = "New price $${newPrice.toLong()}. Automated buyer email matching initiated.",
                alertType = AlertType.PRICE_DROP,
                linkedId = target.mlsId,
                isCriticalAction = true
            ))
        }
    }
}
