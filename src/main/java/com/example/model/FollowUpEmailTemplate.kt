/*
 * Holds an email template whose subject and body contain double-brace tokens, and fills them in
 * for a given lead. The resolve method builds a fixed map from each token to text. That text comes
 * from the lead, from optional arguments, or from built-in fallbacks. It then substitutes every
 * token in both templates. All money values use US currency formatting without cents. Tokens not
 * in the map are left in the output unchanged.
 */
package com.example.model

import java.text.NumberFormat
import java.util.Locale

data class FollowUpEmailTemplate(
    val id: String,
    val title: String,
    val category: EmailTemplateCategory,
    val subjectTemplate: String,
    val bodyTemplate: String,
    val description: String,
    val targetLeadStage: LeadStage? = null,
    val tags: List<String> = emptyList()
) {
    fun resolve(
        lead: Lead,
        propertyAddress: String? = null,
        listPrice: Double? = null,
        propertySpecs: String? = null,
        showingDateTime: String? = null,
        offerAmount: Double? = null,
        earnestMoney: Double? = null,
        closingDays: Int? = null,
        agentName: String? = null,
        brokerageName: String = "EstateAI Premier Realty"
    ): Pair<String, String> {
        // Zero fraction digits drop cents, so 1250000.0 formats as $1,250,000.
        val fmt = NumberFormat.getCurrencyInstance(Locale.US).apply { maximumFractionDigits = 0 }
        
        // Takes the text before the first space, so "Ana Ruiz" gives "Ana"; a name with no space
        // is used whole.
        val firstName = lead.fullName.split(" ").firstOrNull()?.trim() ?: lead.fullName
        val budgetText = "${fmt.format(lead.budgetMin)} - ${fmt.format(lead.budgetMax)}"
        
        // Defaults if none supplied
        val finalPropertyAddress = propertyAddress?.takeIf { it.isNotBlank() } 
            ?: if (lead.targetNeighborhood.isNotBlank()) "${lead.targetNeighborhood} Premier Residence" else "Target Market Property"
        val finalListPrice = listPrice?.let { fmt.format(it) } ?: "$1,850,000"
        val finalPropertySpecs = propertySpecs?.takeIf { it.isNotBlank() } ?: "4 Beds, 3.5 Baths, 3,450 SF"
        val finalShowingDateTime = showingDateTime?.takeIf { it.isNotBlank() } ?: "Tomorrow at 2:00 PM"
        // Without an offer amount, the lead's maximum budget is used, raised to at least
        // 1,000,000; a budgetMax of 800000.0 yields $1,000,000.
        val finalOfferAmount = offerAmount?.let { fmt.format(it) } ?: fmt.format(lead.budgetMax.coerceAtLeast(1000000.0))
        val finalEarnestMoney = earnestMoney?.let { fmt.format(it) } ?: "$75,000"
        val finalClosingDays = (closingDays ?: 30).toString()
        // Blank strings count as missing at both steps, so a blank argument falls through to the
        // lead's assigned agent, then to the fixed default.
        val finalAgentName = agentName?.takeIf { it.isNotBlank() } ?: lead.assignedAgent.takeIf { it.isNotBlank() } ?: "Marcus Vance"

        val replacements = mapOf(
            "{{ClientName}}" to lead.fullName,
            "{{FirstName}}" to firstName,
            "{{ClientEmail}}" to lead.email,
            "{{ClientPhone}}" to lead.phone,
            "{{TargetNeighborhood}}" to lead.targetNeighborhood,
            "{{BudgetRange}}" to budgetText,
            "{{PropertyAddress}}" to finalPropertyAddress,
            "{{ListPrice}}" to finalListPrice,
            "{{PropertySpecs}}" to finalPropertySpecs,
            "{{ShowingDateTime}}" to finalShowingDateTime,
            "{{OfferAmount}}" to finalOfferAmount,
            "{{EarnestMoney}}" to finalEarnestMoney,
            "{{ClosingDays}}" to finalClosingDays,
            "{{AgentName}}" to finalAgentName,
            "{{BrokerageName}}" to brokerageName
        )

        var resolvedSubject = subjectTemplate
        var resolvedBody = bodyTemplate

        // Each replacement runs on the output of the earlier ones, so a substituted value that
        // itself contains a later token is also replaced.
        for ((key, value) in replacements) {
            resolvedSubject = resolvedSubject.replace(key, value)
            resolvedBody = resolvedBody.replace(key, value)
        }

        // First is the subject, second the body.
        return Pair(resolvedSubject, resolvedBody)
    }
}
