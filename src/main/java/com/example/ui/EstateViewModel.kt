package com.example.ui

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.DeviceContactsRepository
import com.example.data.FcmTokenManager
import com.example.data.GeminiService
import com.example.data.RealEstateRepository
import com.example.model.AgentAlert
import com.example.model.AlertType
import com.example.model.CampaignStatus
import com.example.model.CampaignTrigger
import com.example.model.ClosingDocument
import com.example.model.ContactSyncResult
import com.example.model.ContactSyncSettings
import com.example.model.DeviceContact
import com.example.model.DocumentType
import com.example.model.EmailCampaign
import com.example.model.EmailSequence
import com.example.model.EmailTone
import com.example.model.FollowUpEmailTemplate
import com.example.model.FollowUpTask
import com.example.model.Lead
import com.example.model.LeadNote
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import com.example.model.ListingStatus
import com.example.model.LoanTermType
import com.example.model.MLSListing
import com.example.model.MortgageCalculationResult
import com.example.model.NoteType
import com.example.model.PreDesignedSequenceTemplates
import com.example.model.PropertyValuation
import com.example.model.SequenceStep
import com.example.model.TaxJurisdiction
import com.example.model.TaxJurisdictions
import com.example.model.UserRole
import com.example.ui.components.formatCurrency
import com.example.ui.scanner.ScannerMode
import com.example.util.MortgageCalculator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EstateViewModel : ViewModel() {
    val repository = RealEstateRepository

    // Navigation
    private val _selectedTab = MutableStateFlow(MainTab.VALUATION)
    val selectedTab = _selectedTab.asStateFlow()

    // Docs & Marketing sub-tabs
    private val _docsMarketingSubTab = MutableStateFlow(0)
    val docsMarketingSubTab = _docsMarketingSubTab.asStateFlow()

    fun selectTab(tab: MainTab) {
        _selectedTab.value = tab
    }

    fun setDocsMarketingSubTab(index: Int) {
        _docsMarketingSubTab.value = index
    }

    val currentRole = repository.currentRole
    val alerts = repository.alerts
    
    private val _showNotifications = MutableStateFlow(false)
    val showNotifications = _showNotifications.asStateFlow()

    fun switchRole(role: UserRole) {
        repository.switchRole(role)
    }

    fun toggleNotifications(show: Boolean) {
        _showNotifications.value = show
    }

    fun markAllAlertsRead() {
        repository.markAllAlertsRead()
    }

    fun markAlertAsRead(alertId: String) {
        repository.markAlertAsRead(alertId)
    }

    fun simulatePriceDrop() {
        repository.simulateMlsPriceDrop()
    }

    fun simulateNewLeadInquiry(context: Context? = null) {
        FcmTokenManager.simulateNewLeadInquiry(context)
    }

    fun simulateClosingDeadline(context: Context? = null) {
        FcmTokenManager.simulateClosingDeadline(context)
    }

    // --- Valuation Engine Module ---
    private val _valuationForm = MutableStateFlow(ValuationFormState())
    val valuationForm = _valuationForm.asStateFlow()

    private val _activeValuation = MutableStateFlow<PropertyValuation?>(null)
    val activeValuation = _activeValuation.asStateFlow()

    private val _isAnalyzingValuation = MutableStateFlow(false)
    val isAnalyzingValuation = _isAnalyzingValuation.asStateFlow()

    // --- MLS Portal Module ---
    val mlsListings = repository.mlsListings

    private val _mlsSearchQuery = MutableStateFlow("")
    val mlsSearchQuery = _mlsSearchQuery.asStateFlow()

    private val _selectedMlsStatusFilter = MutableStateFlow<ListingStatus?>(null)
    val selectedMlsStatusFilter = _selectedMlsStatusFilter.asStateFlow()

    private val _inspectingMlsListing = MutableStateFlow<MLSListing?>(null)
    val inspectingMlsListing = _inspectingMlsListing.asStateFlow()

    val isLocalDatabaseConnected = repository.isLocalDatabaseConnected

    // --- Lead & CRM Pipeline Module ---
    val leads = repository.leads

    private val _leadSearchQuery = MutableStateFlow("")
    val leadSearchQuery = _leadSearchQuery.asStateFlow()

    private val _selectedLeadStageFilter = MutableStateFlow<LeadStage?>(null)
    val selectedLeadStageFilter = _selectedLeadStageFilter.asStateFlow()

    private val _crmViewMode = MutableStateFlow(CrmViewMode.PIPELINE_BOARD)
    val crmViewMode = _crmViewMode.asStateFlow()

    private val _inspectingLead = MutableStateFlow<Lead?>(null)
    val inspectingLead = _inspectingLead.asStateFlow()

    private val _showAddLeadDialog = MutableStateFlow(false)
    val showAddLeadDialog = _showAddLeadDialog.asStateFlow()

    // --- CRM Lead Notes & Activity Canvas ---
    val leadNotes = repository.leadNotes

    private val _showAddNoteDialog = MutableStateFlow(false)
    val showAddNoteDialog = _showAddNoteDialog.asStateFlow()

    // === Device Contact Import & Sync State ===
    private val _showContactSyncSheet = MutableStateFlow(false)
    val showContactSyncSheet = _showContactSyncSheet.asStateFlow()

    private val _deviceContacts = MutableStateFlow<List<DeviceContact>>(emptyList())
    val deviceContacts = _deviceContacts.asStateFlow()

    private val _isLoadingContacts = MutableStateFlow(false)
    val isLoadingContacts = _isLoadingContacts.asStateFlow()

    private val _contactSearchQuery = MutableStateFlow("")
    val contactSearchQuery = _contactSearchQuery.asStateFlow()

    private val _contactFilterTab = MutableStateFlow(ContactFilterTab.ALL)
    val contactFilterTab = _contactFilterTab.asStateFlow()

    private val _syncSettings = MutableStateFlow(ContactSyncSettings())
    val syncSettings = _syncSettings.asStateFlow()

    private val _lastSyncResult = MutableStateFlow<ContactSyncResult?>(null)
    val lastSyncResult = _lastSyncResult.asStateFlow()

    private val _contactPermissionGranted = MutableStateFlow(false)
    val contactPermissionGranted = _contactPermissionGranted.asStateFlow()

    // --- Email & Drip Campaign Module ---
    val campaigns = repository.campaigns
    val customTemplates = repository.customTemplates

    private val _selectedCampaignLead = MutableStateFlow<Lead?>(null)
    val selectedCampaignLead = _selectedCampaignLead.asStateFlow()

    private val _selectedCampaignListing = MutableStateFlow<MLSListing?>(null)
    val selectedCampaignListing = _selectedCampaignListing.asStateFlow()

    private val _selectedTrigger = MutableStateFlow(CampaignTrigger.NEW_MLS_MATCH)
    val selectedTrigger = _selectedTrigger.asStateFlow()

    private val _selectedTone = MutableStateFlow(EmailTone.PROFESSIONAL)
    val selectedTone = _selectedTone.asStateFlow()

    private val _customEmailPrompt = MutableStateFlow("")
    val customEmailPrompt = _customEmailPrompt.asStateFlow()

    // Sequences Module
    val sequences = repository.sequences

    private val _activeSequence = MutableStateFlow<EmailSequence?>(PreDesignedSequenceTemplates.HIGH_INTENT_BUYER)
    val activeSequence = _activeSequence.asStateFlow()

    private val _selectedEditingStep = MutableStateFlow<SequenceStep?>(null)
    val selectedEditingStep = _selectedEditingStep.asStateFlow()

    private val _showAddStepDialog = MutableStateFlow(false)
    val showAddStepDialog = _showAddStepDialog.asStateFlow()

    private val _showEnrollLeadsDialog = MutableStateFlow(false)
    val showEnrollLeadsDialog = _showEnrollLeadsDialog.asStateFlow()

    private val _isAiEnhancingStep = MutableStateFlow(false)
    val isAiEnhancingStep = _isAiEnhancingStep.asStateFlow()

    // Generated Email state
    private val _generatedSubject = MutableStateFlow("")
    val generatedSubject = _generatedSubject.asStateFlow()

    private val _generatedBody = MutableStateFlow("")
    val generatedBody = _generatedBody.asStateFlow()

    private val _isGeneratingEmail = MutableStateFlow(false)
    val isGeneratingEmail = _isGeneratingEmail.asStateFlow()

    private val _emailSentToast = MutableStateFlow<String?>(null)
    val emailSentToast = _emailSentToast.asStateFlow()

    // --- Closing Document Vault Module ---
    val documents = repository.documents

    private val _inspectingDocument = MutableStateFlow<ClosingDocument?>(null)
    val inspectingDocument = _inspectingDocument.asStateFlow()

    private val _showCreateDocDialog = MutableStateFlow(false)
    val showCreateDocDialog = _showCreateDocDialog.asStateFlow()

    private val _isGeneratingDocument = MutableStateFlow(false)
    val isGeneratingDocument = _isGeneratingDocument.asStateFlow()

    // --- CameraX Document Scanner Module ---
    private val _showDocumentScanner = MutableStateFlow(false)
    val showDocumentScanner = _showDocumentScanner.asStateFlow()

    private val _scannerInitialMode = MutableStateFlow(ScannerMode.DOCUMENT)
    val scannerInitialMode = _scannerInitialMode.asStateFlow()

    // --- Broker & Director Dashboard Module ---
    val agentMetrics = repository.agentMetrics

    // --- Dynamic Mortgage Financing Workspace Module ---
    private val _mortgageHomePrice = MutableStateFlow(850000.0)
    val mortgageHomePrice = _mortgageHomePrice.asStateFlow()

    private val _mortgageDownPaymentPercent = MutableStateFlow(20.0)
    val mortgageDownPaymentPercent = _mortgageDownPaymentPercent.asStateFlow()

    private val _mortgageInterestRate = MutableStateFlow(6.625)
    val mortgageInterestRate = _mortgageInterestRate.asStateFlow()

    private val _mortgageLoanTerm = MutableStateFlow(LoanTermType.YEARS_30)
    val mortgageLoanTerm = _mortgageLoanTerm.asStateFlow()

    private val _mortgageAnnualTaxRate = MutableStateFlow(1.15)
    val mortgageAnnualTaxRate = _mortgageAnnualTaxRate.asStateFlow()

    private val _mortgageCustomTaxAnnual = MutableStateFlow<Double?>(null)
    val mortgageCustomTaxAnnual = _mortgageCustomTaxAnnual.asStateFlow()

    private val _mortgageSelectedJurisdiction = MutableStateFlow(TaxJurisdictions.presets.first())
    val mortgageSelectedJurisdiction = _mortgageSelectedJurisdiction.asStateFlow()

    private val _mortgageHomeInsuranceMonthly = MutableStateFlow(140.0)
    val mortgageHomeInsuranceMonthly = _mortgageHomeInsuranceMonthly.asStateFlow()

    private val _mortgageHoaMonthly = MutableStateFlow(0.0)
    val mortgageHoaMonthly = _mortgageHoaMonthly.asStateFlow()

    private val _mortgagePmiEnabled = MutableStateFlow(true)
    val mortgagePmiEnabled = _mortgagePmiEnabled.asStateFlow()

    private val _mortgageExtraMonthlyPayment = MutableStateFlow(0.0)
    val mortgageExtraMonthlyPayment = _mortgageExtraMonthlyPayment.asStateFlow()

    private val _mortgageSelectedClient = MutableStateFlow<Lead?>(null)
    val mortgageSelectedClient = _mortgageSelectedClient.asStateFlow()

    private val _mortgagePropertyAddress = MutableStateFlow("")
    val mortgagePropertyAddress = _mortgagePropertyAddress.asStateFlow()

    /**
     * The first result is computed from the default inputs, so the mortgage view has numbers
     * before any update call. This argument list must stay in step with recalculateMortgage().
     */
    private val _mortgageCalculation = MutableStateFlow(
        MortgageCalculator.calculate(
            homePrice = _mortgageHomePrice.value,
            downPaymentPercent = _mortgageDownPaymentPercent.value,
            interestRatePercent = _mortgageInterestRate.value,
            termType = _mortgageLoanTerm.value,
            annualPropertyTaxRatePercent = _mortgageAnnualTaxRate.value,
            customAnnualPropertyTax = _mortgageCustomTaxAnnual.value,
            monthlyHomeInsurance = _mortgageHomeInsuranceMonthly.value,
            monthlyHoa = _mortgageHoaMonthly.value,
            pmiEnabled = _mortgagePmiEnabled.value,
            extraMonthlyPayment = _mortgageExtraMonthlyPayment.value
        )
    )
    val mortgageCalculation = _mortgageCalculation.asStateFlow()

    /**
     * Every mortgage setter has to call this after writing its inputs, because the result flow is
     * not derived from them automatically.
     */
    private fun recalculateMortgage() {
        _mortgageCalculation.value = MortgageCalculator.calculate(
            homePrice = _mortgageHomePrice.value,
            downPaymentPercent = _mortgageDownPaymentPercent.value,
            interestRatePercent = _mortgageInterestRate.value,
            termType = _mortgageLoanTerm.value,
            annualPropertyTaxRatePercent = _mortgageAnnualTaxRate.value,
            customAnnualPropertyTax = _mortgageCustomTaxAnnual.value,
            monthlyHomeInsurance = _mortgageHomeInsuranceMonthly.value,
            monthlyHoa = _mortgageHoaMonthly.value,
            pmiEnabled = _mortgagePmiEnabled.value,
            extraMonthlyPayment = _mortgageExtraMonthlyPayment.value
        )
    }

    fun updateMortgageHomePrice(price: Double) {
        // Price is floored at 1000 and never capped.
        _mortgageHomePrice.value = price.coerceAtLeast(1000.0)
        recalculateMortgage()
    }

    fun updateMortgageDownPaymentPercent(percent: Double) {
        _mortgageDownPaymentPercent.value = percent.coerceIn(0.0, 100.0)
        recalculateMortgage()
    }

    fun updateMortgageInterestRate(rate: Double) {
        // The rate is kept between 0.1% and 25%.
        _mortgageInterestRate.value = rate.coerceIn(0.1, 25.0)
        recalculateMortgage()
    }

    fun updateMortgageLoanTerm(term: LoanTermType) {
        _mortgageLoanTerm.value = term
        recalculateMortgage()
    }

    fun updateMortgageTaxRate(rate: Double) {
        _mortgageAnnualTaxRate.value = rate.coerceIn(0.0, 10.0)
        // Picking a rate drops any custom yearly amount, so the rate is what the calculator uses
        // next.
        _mortgageCustomTaxAnnual.value = null
        recalculateMortgage()
    }

    fun updateMortgageCustomTaxAnnual(amount: Double?) {
        _mortgageCustomTaxAnnual.value = amount
        recalculateMortgage()
    }

    fun updateMortgageJurisdiction(jurisdiction: TaxJurisdiction) {
        _mortgageSelectedJurisdiction.value = jurisdiction
        _mortgageAnnualTaxRate.value = jurisdiction.averageRatePercent
        // The jurisdiction's average rate replaces both the manual rate and any custom yearly tax.
        _mortgageCustomTaxAnnual.value = null
        recalculateMortgage()
    }

    fun updateMortgageInsurance(monthly: Double) {
        _mortgageHomeInsuranceMonthly.value = monthly.coerceAtLeast(0.0)
        recalculateMortgage()
    }

    fun updateMortgageHoa(monthly: Double) {
        _mortgageHoaMonthly.value = monthly.coerceAtLeast(0.0)
        recalculateMortgage()
    }

    fun updateMortgagePmiEnabled(enabled: Boolean) {
        _mortgagePmiEnabled.value = enabled
        recalculateMortgage()
    }

    fun updateMortgageExtraPayment(extra: Double) {
        _mortgageExtraMonthlyPayment.value = extra.coerceAtLeast(0.0)
        recalculateMortgage()
    }

    fun setMortgageClient(lead: Lead?) {
        _mortgageSelectedClient.value = lead
        // Clearing the client with null leaves the price and calculation as they were.
        if (lead != null) {
            // Auto-suggest price based on pre-approval or budget if applicable
            _mortgageHomePrice.value = when {
                lead.preApproved && lead.preApprovalAmount > 0 -> lead.preApprovalAmount
                lead.budgetMax > 0 -> lead.budgetMax
                else -> _mortgageHomePrice.value
            }
            recalculateMortgage()
        }
    }

    fun clearMortgagePropertyAddress() {
        _mortgagePropertyAddress.value = ""
    }

    fun openMortgageForMls(listing: MLSListing) {
        _mortgageHomePrice.value = listing.listPrice
        _mortgagePropertyAddress.value = "${listing.address}, ${listing.city}"
        _mortgageHoaMonthly.value = listing.hoaMonthly
        // A zero or negative yearly tax keeps the earlier rate and clears any earlier custom amount.
        if (listing.propertyTaxYearly > 0) {
            _mortgageCustomTaxAnnual.value = listing.propertyTaxYearly
            // The tax rate is derived from the listing so that the rate and the custom amount
            // agree. For example, 9,775 of yearly tax on an 850,000 list price gives 1.15%. The
            // listPrice is not coerced here the way updateMortgageHomePrice does.
            _mortgageAnnualTaxRate.value = (listing.propertyTaxYearly / listing.listPrice) * 100.0
        } else {
            _mortgageCustomTaxAnnual.value = null
        }
        recalculateMortgage()
        selectTab(MainTab.MORTGAGE)
    }

    fun openMortgageForValuation(valuation: PropertyValuation) {
        _mortgageHomePrice.value = valuation.estimatedValue
        _mortgagePropertyAddress.value = "${valuation.address}, ${valuation.city}"
        _mortgageHoaMonthly.value = 0.0
        _mortgageCustomTaxAnnual.value = null
        recalculateMortgage()
        selectTab(MainTab.MORTGAGE)
    }

    fun openMortgageForLead(lead: Lead) {
        setMortgageClient(lead)
        selectTab(MainTab.MORTGAGE)
    }

    fun generateClientMortgageSummary(): String {
        val calc = _mortgageCalculation.value
        val lead = _mortgageSelectedClient.value
        val address = _mortgagePropertyAddress.value
        val clientPrefix = if (lead != null) "Prepared exclusively for ${lead.fullName}" else "Prepared for Client"
        val addressPrefix = if (address.isNotBlank()) "\nSubject Property: $address" else ""

        val dfDate = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(Date())
        return """
            ==================================================
            ESTATE AI INSTITUTIONAL MORTGAGE FINANCING ESTIMATE
            $clientPrefix
            Date: $dfDate
            ==================================================

            PURCHASE & LOAN PARAMETERS:
            • Purchase Price: $${"%,.0f".format(Locale.US, calc.homePrice)}
            • Down Payment (${calc.downPaymentPercent.toInt()}%): $${"%,.0f".format(Locale.US, calc.downPaymentAmount)}
            • Total Loan Amount: $${"%,.0f".format(Locale.US, calc.loanAmount)}
            • Financing Terms: ${calc.termType.label}
            • Note Rate: ${"%.3f".format(Locale.US, calc.interestRatePercent)}%

            ESTIMATED MONTHLY PAYMENT (P.I.T.I.):
            • Principal & Interest: $${"%,.2f".format(Locale.US, calc.monthlyPrincipalAndInterest)}
            • Property Taxes (${calc.propertyTaxRateUsed}% est.): $${"%,.2f".format(Locale.US, calc.monthlyPropertyTax)}
            • Homeowners Insurance: $${"%,.2f".format(Locale.US, calc.monthlyHomeInsurance)}
            ${if (calc.hasPmi) "• Private Mortgage Insurance (PMI): $${"%,.2f".format(Locale.US, calc.monthlyPmi)}" else "• PMI: $0.00 (Waived/20%+ Down)"}
            ${if (calc.monthlyHoa > 0) "• HOA / Condo Fees: $${"%,.2f".format(Locale.US, calc.monthlyHoa)}" else ""}
            --------------------------------------------------
            TOTAL MONTHLY PAYMENT: $${"%,.2f".format(Locale.US, calc.totalMonthlyPayment)} / month
            --------------------------------------------------

            AFFORDABILITY & QUALIFYING BENCHMARKS:
            • Recommended Min. Household Income (28% Front-End DTI): $${"%,.0f".format(Locale.US, calc.recommendedAnnualIncome)} / year
            • Lifetime Loan Interest: $${"%,.0f".format(Locale.US, calc.totalInterestPaidOverLife)}
            • Total Cost over ${calc.termYears} Years: $${"%,.0f".format(Locale.US, calc.totalAmountPaidOverLife)}

            DISCLAIMER: Payments shown are estimates for illustrative purposes based on standard institutional amortization formulas. Actual rate, APR, points, and loan approval subject to underwriting and credit qualification.
        """.trimIndent().replaceFirst(clientPrefix, clientPrefix + addressPrefix)
    }

    fun startEmailCampaignWithMortgage(lead: Lead, calculation: MortgageCalculationResult) {
        _selectedCampaignLead.value = lead
        _selectedTrigger.value = CampaignTrigger.NEW_MLS_MATCH
        _selectedTone.value = EmailTone.PROFESSIONAL
        _customEmailPrompt.value = """
            Share the detailed mortgage calculation and monthly payment breakdown with ${lead.fullName} for a property priced at $${"%,.0f".format(Locale.US, calculation.homePrice)}.
            Estimated monthly payment: $${"%,.0f".format(Locale.US, calculation.totalMonthlyPayment)}/mo (P&I: $${"%,.0f".format(Locale.US, calculation.monthlyPrincipalAndInterest)}, Property Tax: $${"%,.0f".format(Locale.US, calculation.monthlyPropertyTax)}, Insurance: $${"%,.0f".format(Locale.US, calculation.monthlyHomeInsurance)}).
            Include encouragement regarding pre-approval affordability.
        """.trimIndent()

        // Sub-tab 1 is the email campaign view used by the other campaign shortcuts. Unlike
        // startEmailCampaignForLead, this does not draft an email.
        _docsMarketingSubTab.value = 1
        selectTab(MainTab.DOCS_MARKETING)
    }

    // Sample properties that can be loaded into the valuation form
    val valuationPresets: List<ValuationPreset> = listOf(
        ValuationPreset(
            "Bellevue Tech Estate", "Bellevue, WA \u2022 3,450 SF", "10442 SE 18th St", "Bellevue", "WA", "98004",
            "4", "3.5", "3450", "9800", "Single Family Home", "2021", "Luxury Renovated",
            listOf("Chef's Kitchen", "Wine Cellar", "Bellevue High Catchment", "Smart Home")
        ),
        ValuationPreset(
            "Austin Barton Hills", "Austin, TX \u2022 2,380 SF", "1428 Elm Creek Rd", "Austin", "TX", "78704",
            "3", "2.5", "2380", "7200", "Single Family Home", "2019", "Excellent",
            listOf("Private Pool", "Solar Panels", "EV Charger", "Covered Patio")
        ),
        ValuationPreset(
            "Miami Oceanfront PH", "Miami Beach, FL \u2022 1,650 SF", "1024 Ocean Dr #PH4", "Miami Beach", "FL", "33139",
            "2", "2.0", "1650", "0", "Condominium", "2022", "Luxury Renovated",
            listOf("Waterfront View", "Private Balcony", "Concierge", "Valet Parking")
        ),
        ValuationPreset(
            "Seattle Modern Contemporary", "Seattle, WA \u2022 2,150 SF", "2401 4th Ave #1202", "Seattle", "WA", "98121",
            "3", "2.5", "2150", "0", "Condominium", "2020", "Excellent",
            listOf("Skyline Views", "Floor-to-Ceiling Glass", "Fitness Center", "EV Charging")
        ),
        ValuationPreset(
            "Denver High Plains Ranch", "Greenwood Village, CO \u2022 4,200 SF", "8200 E Peakview Ave", "Greenwood Village", "CO", "80111",
            "5", "4.0", "4200", "18000", "Single Family Home", "2018", "Excellent",
            listOf("Mountain View", "Finished Basement", "Guest Suite", "3-Car Garage")
        )
    )

    /** The latest valuation run; a newer run cancels it, so an older result never replaces a newer one. */
    private var valuationJob: Job? = null

    init {
        // Run initial automatic valuation prediction when the view model is created
        runInitialValuation()
    }

    private fun runInitialValuation() {
        // This startup run never sets isAnalyzingValuation, so no progress state shows for it.
        valuationJob = viewModelScope.launch {
            val form = _valuationForm.value
            // These fallbacks (4 beds, 3.5 baths, 3450 sqft, 2021, 9800 lot) differ from the ones
            // in runValuation, so the same unparsable form can be valued differently at start-up
            // than on a later run.
            val beds = form.beds?.toIntOrNull() ?: 4
            val baths = form.baths?.toDoubleOrNull() ?: 3.5
            val sqft = form.sqft?.toIntOrNull() ?: 3450
            val yearBuilt = form.yearBuilt?.toIntOrNull() ?: 2021
            val lotSize = form.lotSizeSqft?.toIntOrNull() ?: 9800

            val result = GeminiService.predictValuationAndTrends(
                address = form.address,
                city = form.city,
                state = form.state,
                zip = form.zip,
                beds = beds,
                baths = baths,
                sqft = sqft,
                propertyType = form.propertyType,
                yearBuilt = yearBuilt,
                condition = form.condition,
                lotSizeSqft = lotSize,
                amenities = form.amenities
            )
            ensureActive()
            _activeValuation.value = result
            repository.saveValuation(result)
        }
    }

    fun updateValuationFullAddress(fullAddress: String) {
        val current = _valuationForm.value
        // The expected shape is "street, city, STATE ZIP". For "1428 Elm Creek Rd, Austin, TX
        // 78704" this yields the street, "Austin", "TX" and "78704". Any part that is missing
        // keeps the form's current city, state or zip.
        val parts = fullAddress.split(",").map { it.trim() }
        var street = fullAddress
        var city = current.city
        var state = current.state
        var zip = current.zip

        if (parts.isNotEmpty()) {
            street = parts[0]
        }
        if (parts.size > 1) {
            city = parts[1]
        }
        if (parts.size > 2) {
            val lastPart = parts[2].trim()
            // This splits on single spaces. A double space gives an empty second token, so the zip
            // is kept rather than replaced.
            val stateZipParts = lastPart.split(" ")
            if (stateZipParts.isNotEmpty() && stateZipParts[0].isNotBlank()) {
                state = stateZipParts[0]
            }
            if (stateZipParts.size > 1 && stateZipParts[1].isNotBlank()) {
                zip = stateZipParts[1]
            }
        }

        _valuationForm.value = current.copy(
            address = street,
            city = city,
            state = state,
            zip = zip,
            fullAddressInput = fullAddress
        )
    }

    fun autoDetectValuationSpecs(addressInput: String) {
        viewModelScope.launch {
            // Each copy reads the latest form state, so edits made while detection runs are
            // overwritten only for the fields the result sets.
            _valuationForm.value = _valuationForm.value.copy(isAutoDetecting = true)
            val aiSpecs = GeminiService.autoDetectSpecsFromAddress(addressInput)
            _valuationForm.value = _valuationForm.value.copy(
                address = aiSpecs.street,
                city = aiSpecs.city,
                state = aiSpecs.state,
                zip = aiSpecs.zip,
                beds = aiSpecs.beds,
                baths = aiSpecs.baths,
                sqft = aiSpecs.sqft,
                lotSizeSqft = aiSpecs.lotSizeSqft,
                propertyType = aiSpecs.propertyType,
                yearBuilt = aiSpecs.yearBuilt,
                condition = aiSpecs.condition,
                amenities = aiSpecs.amenities,
                fullAddressInput = aiSpecs.street + ", " + aiSpecs.city + ", " + aiSpecs.state + " " + aiSpecs.zip,
                isAutoDetecting = false
            )
            // The valuation launches its own coroutine after the form holds the detected specs.
            runValuation()
        }
    }

    fun loadValuationPreset(preset: ValuationPreset) {
        _valuationForm.value = _valuationForm.value.copy(
            address = preset.address,
            city = preset.city,
            state = preset.state,
            zip = preset.zip,
            beds = preset.beds,
            baths = preset.baths,
            sqft = preset.sqft,
            lotSizeSqft = preset.lotSizeSqft,
            propertyType = preset.propertyType,
            yearBuilt = preset.yearBuilt,
            condition = preset.condition,
            amenities = preset.amenities,
            fullAddressInput = preset.address + ", " + preset.city + ", " + preset.state + " " + preset.zip
        )
        runValuation()
    }

    fun toggleValuationAmenity(amenity: String) {
        val current = _valuationForm.value
        val currentAmenities = current.amenities.toMutableList()
        // Tapping an amenity adds it when absent and removes it when present, so the list never
        // holds it twice from this path.
        if (currentAmenities.contains(amenity)) {
            currentAmenities.remove(amenity)
        } else {
            currentAmenities.add(amenity)
        }
        _valuationForm.value = current.copy(amenities = currentAmenities)
    }

    fun updateValuationForm(
        address: String? = null,
        city: String? = null,
        state: String? = null,
        zip: String? = null,
        beds: String? = null,
        baths: String? = null,
        sqft: String? = null,
        lotSizeSqft: String? = null,
        propertyType: String? = null,
        yearBuilt: String? = null,
        condition: String? = null,
        fullAddressInput: String? = null
    ) {
        val current = _valuationForm.value
        // A null argument means "keep the current value". Because of that, this method cannot
        // clear a field to null.
        _valuationForm.value = current.copy(
            address = address ?: current.address,
            city = city ?: current.city,
            state = state ?: current.state,
            zip = zip ?: current.zip,
            beds = beds ?: current.beds,
            baths = baths ?: current.baths,
            sqft = sqft ?: current.sqft,
            lotSizeSqft = lotSizeSqft ?: current.lotSizeSqft,
            propertyType = propertyType ?: current.propertyType,
            yearBuilt = yearBuilt ?: current.yearBuilt,
            condition = condition ?: current.condition,
            fullAddressInput = fullAddressInput ?: current.fullAddressInput
        )
    }

    fun runValuation() {
        // Nothing here resets the flag if predictValuationAndTrends throws, so an exception would
        // leave isAnalyzingValuation true.
        valuationJob?.cancel()
        valuationJob = viewModelScope.launch {
            _isAnalyzingValuation.value = true
            val form = _valuationForm.value
            val beds = form.beds?.toIntOrNull() ?: 3
            val baths = form.baths?.toDoubleOrNull() ?: 2.0
            val sqft = form.sqft?.toIntOrNull() ?: 2200
            val yearBuilt = form.yearBuilt?.toIntOrNull() ?: 2018
            val lotSize = form.lotSizeSqft?.toIntOrNull() ?: 8500

            val result = GeminiService.predictValuationAndTrends(
                address = form.address,
                city = form.city,
                state = form.state,
                zip = form.zip,
                beds = beds,
                baths = baths,
                sqft = sqft,
                propertyType = form.propertyType,
                yearBuilt = yearBuilt,
                condition = form.condition,
                lotSizeSqft = lotSize,
                amenities = form.amenities
            )
            ensureActive()
            _activeValuation.value = result
            repository.saveValuation(result)
            _isAnalyzingValuation.value = false
        }
    }

    fun populateValuationFromMls(listing: MLSListing) {
        // The year built is not passed, so the form keeps its earlier value for it. The condition
        // is always set to "Excellent".
        updateValuationForm(
            address = listing.address,
            city = listing.city,
            state = listing.state,
            zip = listing.zipCode,
            beds = listing.beds.toString(),
            baths = listing.baths.toString(),
            sqft = listing.sqft.toString(),
            lotSizeSqft = listing.lotSizeSqft.toString(),
            propertyType = listing.propertyType,
            condition = "Excellent",
            fullAddressInput = listing.address + ", " + listing.city + ", " + listing.state + " ${listing.zipCode}"
        )
        _inspectingMlsListing.value = null
        _selectedTab.value = MainTab.VALUATION
        runValuation()
    }

    // --- MLS Actions ---
    fun setMlsSearchQuery(q: String) {
        _mlsSearchQuery.value = q
    }

    fun setMlsStatusFilter(status: ListingStatus?) {
        _selectedMlsStatusFilter.value = status
    }

    fun inspectMlsListing(listing: MLSListing?) {
        _inspectingMlsListing.value = listing
    }

    // --- CRM Lead Actions ---
    fun setLeadSearchQuery(q: String) {
        _leadSearchQuery.value = q
    }

    fun setLeadStageFilter(stage: LeadStage?) {
        _selectedLeadStageFilter.value = stage
    }

    fun inspectLead(lead: Lead?) {
        _inspectingLead.value = lead
    }

    fun setShowAddLeadDialog(show: Boolean) {
        _showAddLeadDialog.value = show
    }

    fun addLead(
        fullName: String,
        email: String,
        phone: String,
        neighborhood: String,
        budgetMin: Double,
        budgetMax: Double,
        temperature: LeadTemperature,
        preApproved: Boolean,
        lender: String,
        notes: String
    ) {
        val newLead = Lead(
            id = "LEAD-" + UUID.randomUUID().toString().take(8),
            fullName = fullName,
            email = email,
            phone = phone,
            targetNeighborhood = neighborhood,
            budgetMin = budgetMin,
            budgetMax = budgetMax,
            stage = LeadStage.NEW_INQUIRY,
            temperature = temperature,
            preApproved = preApproved,
            preApprovalLender = lender,
            preApprovalAmount = if (preApproved) budgetMax else 0.0,
            assignedAgent = repository.currentAgentName,
            notes = notes
        )
        repository.addLead(newLead)
        _showAddLeadDialog.value = false
    }

    fun setCrmViewMode(mode: CrmViewMode) {
        _crmViewMode.value = mode
    }

    fun updateLeadStage(leadId: String, newStage: LeadStage) {
        repository.updateLeadStage(leadId, newStage)
        // Also instantly update the currently selected/inspected lead
        if (_inspectingLead.value?.id == leadId) {
            _inspectingLead.value = _inspectingLead.value?.copy(stage = newStage)
        }
    }

    fun advanceLeadStage(leadId: String, currentStage: LeadStage) {
        val stages = LeadStage.values()
        val currentIndex = stages.indexOf(currentStage)
        // The order of the LeadStage constants defines the pipeline. The last stage has no
        // successor and is left unchanged.
        if (currentIndex < stages.size - 1) {
            val nextStage = stages[currentIndex + 1]
            updateLeadStage(leadId, nextStage)
        }
    }

    // --- CRM Lead Notes & Activities Actions ---
    fun setShowAddNoteDialog(show: Boolean) {
        _showAddNoteDialog.value = show
    }

    fun addLeadNote(
        leadId: String,
        title: String,
        noteType: NoteType,
        content: String,
        tasks: List<FollowUpTask>
    ) {
        val newNote = LeadNote(
            id = "NOTE-" + UUID.randomUUID().toString().take(8),
            leadId = leadId,
            title = title.ifBlank { "${noteType.label} - ${SimpleDateFormat("MMM d", Locale.US).format(Date())}" },
            noteType = noteType,
            content = content,
            timestamp = System.currentTimeMillis(),
            authorAgent = repository.currentAgentName,
            tasks = tasks
        )
        repository.addLeadNote(newNote)
        _showAddNoteDialog.value = false
    }

    fun toggleTaskCompletion(noteId: String, taskId: String) {
        repository.toggleTaskCompletion(noteId, taskId)
    }

    fun deleteLeadNote(noteId: String) {
        repository.deleteLeadNote(noteId)
    }

    // --- Device Address Book Contact Actions ---
    fun setShowContactSyncSheet(show: Boolean) {
        _showContactSyncSheet.value = show
        // Sample contacts are loaded only when the list is empty, so opening the sheet again keeps
        // selections and earlier device results.
        if (show && _deviceContacts.value.isEmpty()) {
            loadSampleContacts() // Load available sample address items when opening
        }
    }

    fun setContactSearchQuery(query: String) {
        _contactSearchQuery.value = query
    }

    fun setContactFilterTab(tab: ContactFilterTab) {
        _contactFilterTab.value = tab
    }

    fun setContactPermissionGranted(granted: Boolean) {
        _contactPermissionGranted.value = granted
    }

    fun updateSyncSettings(settings: ContactSyncSettings) {
        _syncSettings.value = settings
    }

    /**
     * Reads device address book contacts, falling back to sample contacts when none are found.
     */
    fun loadDeviceContacts(context: Context) {
        viewModelScope.launch {
            _isLoadingContacts.value = true
            try {
                val rawContacts = DeviceContactsRepository.readDeviceContacts(context)
                // An empty address book falls back to sample contacts, and the permission flag is
                // still set to true.
                val finalContacts = if (rawContacts.isNotEmpty()) rawContacts else DeviceContactsRepository.getSampleAddressBookContacts()
                val matched = DeviceContactsRepository.matchWithExistingCrmLeads(finalContacts, repository.leads.value)
                _deviceContacts.value = matched
                _contactPermissionGranted.value = true
            } catch (e: Exception) {
                loadSampleContacts()
            } finally {
                _isLoadingContacts.value = false
            }
        }
    }

    /**
     * Loads sample address book contacts matched against the existing CRM leads.
     */
    fun loadSampleContacts() {
        val samples = DeviceContactsRepository.getSampleAddressBookContacts()
        val matched = DeviceContactsRepository.matchWithExistingCrmLeads(samples, repository.leads.value)
        _deviceContacts.value = matched
    }

    fun toggleContactSelection(contactId: String) {
        _deviceContacts.value = _deviceContacts.value.map {
            if (it.id == contactId) it.copy(isSelected = !it.isSelected) else it
        }
    }

    fun selectAllContacts(selected: Boolean) {
        _deviceContacts.value = _deviceContacts.value.map {
            if (selected) {
                // Only select new ones if update existing is false
                if (!_syncSettings.value.updateExistingLeads && it.isAlreadyInCrm) {
                    it
                } else {
                    it.copy(isSelected = true)
                }
            } else {
                it.copy(isSelected = false)
            }
        }
    }

    /**
     * Syncs the selected device contacts into the CRM pipeline.
     */
    fun syncSelectedContactsToPipeline() {
        val selectedContacts = _deviceContacts.value.filter { it.isSelected }
        // With nothing selected, no sync or alert happens and the last result stays.
        if (selectedContacts.isEmpty()) return

        val (updatedLeads, result) = DeviceContactsRepository.performSync(
            contactsToSync = selectedContacts,
            settings = _syncSettings.value,
            existingLeads = repository.leads.value,
            agentName = repository.currentAgentName
        )

        repository.batchSyncLeads(
            updatedLeads = updatedLeads,
            alertTitle = "Address Book Sync Completed",
            alertDescription = "Successfully imported ${result.totalImported} new leads and updated ${result.totalUpdated} existing contacts into CRM pipeline."
        )

        _lastSyncResult.value = result

        // Re-run matching for device contacts
        _deviceContacts.value = DeviceContactsRepository.matchWithExistingCrmLeads(_deviceContacts.value, updatedLeads)
    }

    fun clearLastSyncResult() {
        _lastSyncResult.value = null
    }

    // --- Navigation & Go to Email Campaigns helper ---
    fun startEmailCampaignForLead(lead: Lead) {
        _selectedCampaignLead.value = lead
        _selectedTab.value = MainTab.DOCS_MARKETING
        _docsMarketingSubTab.value = 1
        generateEmail() // Auto draft
    }

    fun startEmailCampaignForListing(listing: MLSListing) {
        _selectedCampaignListing.value = listing
        _selectedTab.value = MainTab.DOCS_MARKETING
        _docsMarketingSubTab.value = 1
        _inspectingMlsListing.value = null
    }

    fun selectCampaignListing(listing: MLSListing?) {
        _selectedCampaignListing.value = listing
    }

    fun selectCampaignLead(lead: Lead?) {
        _selectedCampaignLead.value = lead
    }

    fun setCampaignTrigger(trigger: CampaignTrigger) {
        _selectedTrigger.value = trigger
    }

    fun setCampaignTone(tone: EmailTone) {
        _selectedTone.value = tone
    }

    fun setCustomEmailPrompt(text: String) {
        _customEmailPrompt.value = text
    }

    fun generateEmail() {
        // With no chosen lead, the first lead is used and stored as the selection. With no leads
        // at all, nothing is generated.
        val lead = _selectedCampaignLead.value ?: leads.value.firstOrNull() ?: return
        _selectedCampaignLead.value = lead
        viewModelScope.launch {
            // The flag is not reset if generation throws.
            _isGeneratingEmail.value = true
            val neighborhood = lead.targetNeighborhood
            val (sub, bod) = GeminiService.generateFollowUpEmail(
                lead = lead,
                neighborhood = neighborhood,
                trigger = _selectedTrigger.value,
                tone = _selectedTone.value,
                customPrompt = _customEmailPrompt.value
            )
            _generatedSubject.value = sub
            _generatedBody.value = bod
            _isGeneratingEmail.value = false
        }
    }

    fun sendEmailCampaign() {
        val lead = _selectedCampaignLead.value ?: return
        // Blank drafts fall back to fixed text, so a campaign always has a subject and a body.
        val subject = _generatedSubject.value.ifBlank { "Important Property Update" }
        val body = _generatedBody.value.ifBlank { "Hello from EstateAI." }

        val newCampaign = EmailCampaign(
            id = UUID.randomUUID().toString(),
            leadId = lead.id,
            leadName = lead.fullName,
            leadEmail = lead.email,
            trigger = _selectedTrigger.value,
            tone = _selectedTone.value,
            subject = subject,
            body = body,
            createdAt = System.currentTimeMillis(),
            status = CampaignStatus.SENT
        )

        repository.saveCampaign(newCampaign)
        _emailSentToast.value = "Email sent securely to ${lead.fullName} (${lead.email})!"
    }

    fun scheduleEmailCampaign(campaign: EmailCampaign) {
        repository.saveCampaign(campaign)
        // Only the SENT status counts as an immediate send. Every other status is reported as
        // scheduled.
        if (campaign.status == CampaignStatus.SENT) {
            _emailSentToast.value = "Campaign dispatched immediately to ${campaign.recipientCount} recipient(s)!"
        } else {
            _emailSentToast.value = "Campaign '${campaign.subject}' scheduled for ${campaign.recommendedSendTime ?: "automated dispatch"}!"
        }
    }

    fun cancelScheduledCampaign(campaignId: String) {
        repository.cancelCampaign(campaignId)
        _emailSentToast.value = "Campaign schedule cancelled."
    }

    fun deleteCampaign(campaignId: String) {
        repository.deleteCampaign(campaignId)
        _emailSentToast.value = "Campaign removed."
    }

    fun dispatchCampaignNow(campaignId: String) {
        repository.sendScheduledCampaignNow(campaignId)
        _emailSentToast.value = "Campaign dispatched immediately!"
    }

    fun saveCustomTemplate(template: FollowUpEmailTemplate) {
        repository.saveCustomTemplate(template)
        _emailSentToast.value = "Template '${template.title}' saved to custom library!"
    }

    fun deleteCustomTemplate(templateId: String) {
        repository.deleteCustomTemplate(templateId)
        _emailSentToast.value = "Template removed from library."
    }

    fun dismissEmailToast() {
        _emailSentToast.value = null
    }

    // --- Closing Document Vault Actions ---
    fun inspectDocument(doc: ClosingDocument?) {
        _inspectingDocument.value = doc
    }

    fun setShowCreateDocDialog(show: Boolean) {
        _showCreateDocDialog.value = show
    }

    fun createAndGenerateDocument(
        docType: DocumentType,
        clientName: String,
        propertyAddress: String,
        purchasePrice: Double,
        earnestMoney: Double,
        closingDays: Int,
        customStipulations: String
    ) {
        viewModelScope.launch {
            _isGeneratingDocument.value = true
            // Generate the document content via the Gemini AI model
            val contents = GeminiService.generateClosingDocumentContent(
                type = docType,
                clientName = clientName,
                propertyAddress = propertyAddress,
                purchasePrice = purchasePrice,
                earnestMoney = earnestMoney,
                closingDays = closingDays,
                customStipulations = customStipulations
            )

            val doc = repository.createDocument(
                docType = docType,
                clientName = clientName,
                propertyAddress = propertyAddress,
                purchasePrice = purchasePrice,
                earnestMoney = earnestMoney,
                closingDays = closingDays,
                customStipulations = customStipulations,
                content = contents
            )
            _isGeneratingDocument.value = false
            _showCreateDocDialog.value = false
            _inspectingDocument.value = doc
        }
    }

    fun approveDocumentAsBroker(docId: String) {
        repository.approveDocumentAsBroker(docId)
        if (_inspectingDocument.value?.id == docId) {
            _inspectingDocument.value = _inspectingDocument.value?.copy(brokerApproved = true)
        }
    }

    fun generateCmaDocumentFromCurrentValuation() {
        val valuation = _activeValuation.value ?: return
        val type = DocumentType.CMA_REPORT
        // The CMA is addressed to the first lead in the list, or to a generic name when there are
        // no leads.
        val firstLead = leads.value.firstOrNull()
        val clientName = firstLead?.fullName ?: "Valuation Client"
        // Earnest money is 3% of the estimate, for example 25,500 on 850,000.
        val earnest = valuation.estimatedValue * 0.03

        viewModelScope.launch {
            _selectedTab.value = MainTab.DOCS_MARKETING
            // Sub-tab 2 is the closing documents view, the same one used after a scanned document.
            _docsMarketingSubTab.value = 2 // Closing Docs tab
            _isGeneratingDocument.value = true

            val contents = GeminiService.generateClosingDocumentContent(
                type = type,
                clientName = clientName,
                propertyAddress = valuation.address + ", " + valuation.city + " " + valuation.state,
                purchasePrice = valuation.estimatedValue,
                earnestMoney = earnest,
                closingDays = 30,
                customStipulations = "Includes AI Valuation of ${formatCurrency(valuation.estimatedValue)}, 12-Month Forecast +${valuation.appreciation12MoForecastPercent}%, Cap Rate: ${valuation.capRatePercent}%."
            )

            val doc = repository.createDocument(
                docType = type,
                clientName = clientName,
                propertyAddress = valuation.address + ", " + valuation.city + " " + valuation.state,
                purchasePrice = valuation.estimatedValue,
                earnestMoney = earnest,
                closingDays = 30,
                customStipulations = "Certified AI Comparative Market Analysis",
                content = contents
            )
            _isGeneratingDocument.value = false
            _inspectingDocument.value = doc
        }
    }

    // --- CameraX QR Code & Document Vision Scanner Actions ---
    fun setShowDocumentScanner(show: Boolean) {
        _showDocumentScanner.value = show
    }

    fun openScanner(mode: ScannerMode = ScannerMode.DOCUMENT) {
        _scannerInitialMode.value = mode
        _showDocumentScanner.value = true
    }

    fun onListingDetectedFromQr(listing: MLSListing) {
        _showDocumentScanner.value = false
        
        // Switch to MLS Portal and display the listing
        _selectedTab.value = MainTab.MLS
        _inspectingMlsListing.value = listing
        
        // Add custom success alert
        repository.addAlert(
            AgentAlert(
                id = UUID.randomUUID().toString(),
                title = "Property Sign Scanned: ${listing.address}",
                description = "Yard sign QR code decoded. MLS #${listing.mlsId} listing details pulled up instantly.",
                alertType = AlertType.NEW_LEAD,
                linkedId = listing.mlsId,
                isCriticalAction = false
            )
        )
    }

    fun onRunValuationFromQr(listing: MLSListing) {
        _showDocumentScanner.value = false
        
        // Add success alert for QR trigger
        repository.addAlert(
            AgentAlert(
                id = UUID.randomUUID().toString(),
                title = "QR Scanned: Valuation Loaded",
                description = "Scanned property QR for ${listing.address}. Instant AI valuation and 12-month market trends loaded.",
                alertType = AlertType.MARKET_TREND,
                linkedId = listing.mlsId,
                isCriticalAction = false
            )
        )
        
        // Populate and engage valuation
        populateValuationFromMls(listing)
    }

    fun onPhysicalDocumentScanned(
        docType: DocumentType,
        clientName: String,
        propertyAddress: String,
        purchasePrice: Double,
        earnestMoney: Double,
        closingDays: Int,
        extractedSummary: String
    ) {
        val doc = repository.createDocument(
            docType = docType,
            clientName = clientName,
            propertyAddress = propertyAddress,
            purchasePrice = purchasePrice,
            earnestMoney = earnestMoney,
            closingDays = closingDays,
            customStipulations = "Scanned Physical Document with CameraX Edge Detection. Automatically verified and synced to Encrypted Vault.",
            content = extractedSummary
        )
        
        _showDocumentScanner.value = false
        
        // Navigate to the closing docs tab and show the scanned document
        _selectedTab.value = MainTab.DOCS_MARKETING
        _docsMarketingSubTab.value = 2
        _inspectingDocument.value = doc
    }

    // --- Email Triggers Actions ---
    fun selectSequence(sequence: EmailSequence) {
        _activeSequence.value = sequence
    }

    fun loadPreDesignedTemplate(template: EmailSequence) {
        // The clone gets a new ID and an empty enrolment, so the template and other clones are not
        // changed.
        val clone = template.copy(
            id = "SEQ-CUSTOM-" + UUID.randomUUID().toString().take(8),
            name = "${template.name} (Active Custom)",
            enrolledLeadIds = emptyList() // reset enrolled leads for new custom clone
        )
        repository.addSequence(clone)
        _activeSequence.value = clone
    }

    fun toggleActiveSequenceStatus() {
        val current = _activeSequence.value ?: return
        // Flipping the local copy assumes the repository toggles the same flag, so the two stay in
        // step only if both started equal.
        repository.toggleSequenceActive(current.id)
        _activeSequence.value = current.copy(isActive = !current.isActive)
    }

    fun setSelectedEditingStep(step: SequenceStep?) {
        _selectedEditingStep.value = step
    }

    fun setShowAddStepDialog(show: Boolean) {
        _showAddStepDialog.value = show
    }

    fun setShowEnrollLeadsDialog(show: Boolean) {
        _showEnrollLeadsDialog.value = show
    }

    fun enrollLeadsInActiveSequence(leadIds: List<String>) {
        val current = _activeSequence.value ?: return
        repository.enrollLeadsInSequence(current.id, leadIds)
        // Enrolling the same lead again does not duplicate it in the local copy.
        val newEnrolledIds = (current.enrolledLeadIds + leadIds).distinct()
        _activeSequence.value = current.copy(enrolledLeadIds = newEnrolledIds)
        _showEnrollLeadsDialog.value = false
    }

    fun addNewStepToActiveSequence(
        title: String,
        delayDays: Int,
        subject: String,
        body: String,
        tone: EmailTone
    ) {
        val current = _activeSequence.value ?: return
        // Order numbers start at 1 and follow the highest existing one, so a deletion leaves a gap
        // rather than a repeat.
        val nextOrder = (current.steps.maxOfOrNull { it.order } ?: 0) + 1
        val newStep = SequenceStep(
            id = "STEP-" + UUID.randomUUID().toString().take(6),
            order = nextOrder,
            delayDays = delayDays,
            delayLabel = if (delayDays == 0) "Instant (Day 0)" else "After $delayDays Days",
            title = title,
            subjectLine = subject,
            body = body,
            tone = tone
        )

        repository.addStepToSequence(current.id, newStep)
        _activeSequence.value = current.copy(steps = current.steps + newStep)
        _showAddStepDialog.value = false
    }

    fun updateStepInActiveSequence(updatedStep: SequenceStep) {
        val current = _activeSequence.value ?: return
        val updatedSteps = current.steps.map { if (it.id == updatedStep.id) updatedStep else it }
        val updatedSequence = current.copy(steps = updatedSteps)
        repository.updateSequence(updatedSequence)
        _activeSequence.value = updatedSequence
        _selectedEditingStep.value = null
    }

    fun deleteStepFromActiveSequence(stepId: String) {
        val current = _activeSequence.value ?: return
        repository.deleteStepFromSequence(current.id, stepId)
        val updatedSteps = current.steps.filter { it.id != stepId }
        _activeSequence.value = current.copy(steps = updatedSteps)
    }

    fun aiEnhanceStepTemplate(step: SequenceStep, instructions: String) {
        viewModelScope.launch {
            _isAiEnhancingStep.value = true
            
            val prompt = """
                You are an elite real estate marketing copywriting director.
                Rewrite and optimize this automated email drip sequence step:
                Template Step: ${step.title}
                Current Subject: ${step.subjectLine}
                Current Body:
                ${step.body}
                Agent Custom Optimization Request: $instructions
                Maintain placeholder tags {{ClientName}}, {{TargetNeighborhood}}, {{BudgetRange}}, {{TargetProperty}}, {{ListPrice}}, {{AgentName}}.

                Respond in format:
                SUBJECT: <optimized subject line>
                BODY:
                <optimized body text with friendly sign-off placeholder>
            """.trimIndent()

            val aiText = GeminiService.generateWithGemini(prompt)
            // Only a reply holding both markers is applied, so a blank or free-form model answer
            // leaves the step untouched. The subject is the text between "SUBJECT:" and the first
            // "BODY:", and the body is everything after that first "BODY:".
            if (aiText.isNotBlank() && aiText.contains("SUBJECT:") && aiText.contains("BODY:")) {
                val finalSubject = aiText.substringAfter("SUBJECT:").substringBefore("BODY:").trim()
                val finalBody = aiText.substringAfter("BODY:").trim()
                
                val aiSequenceStep = step.copy(
                    subjectLine = finalSubject,
                    body = finalBody
                )
                updateStepInActiveSequence(aiSequenceStep)
            }
            // The busy flag is cleared on both paths, whether or not the step was replaced.
            _isAiEnhancingStep.value = false
        }
    }

    // --- Firebase Cloud Messaging (FCM) Exposure ---
    val fcmToken = FcmTokenManager.fcmToken
}
