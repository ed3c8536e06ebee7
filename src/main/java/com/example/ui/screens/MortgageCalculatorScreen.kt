/*
 * Renders the mortgage calculator: input fields that send each edit to EstateViewModel, a
 * read-only breakdown of the view model's current calculation, a yearly amortization chart and
 * table, a shareable client summary, and an affordability check. Inputs flow one way, from text
 * fields into view model update calls. Results come back only through the mortgageCalculation
 * flow, so the only math this screen calls itself is the affordability computation. Locally it
 * holds just the dialog visibility and the budget text; each NumberField keeps its own text and
 * rereads the view model value only when its reset key changes.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.model.LoanTermType
import com.example.model.TaxJurisdictions
import com.example.ui.EstateViewModel
import com.example.ui.components.formatCurrency
import com.example.ui.theme.EstateEmerald
import com.example.ui.theme.EstateGold
import com.example.util.MortgageCalculator
import java.util.Locale

/**
 * FlowRow needs the experimental layout opt-in. Collected flows drive everything shown.
 * showPicker, summary and budgetText are remembered state, so they survive recomposition but reset
 * once the screen leaves composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MortgageCalculatorScreen(viewModel: EstateViewModel) {
    val context = LocalContext.current
    val calc by viewModel.mortgageCalculation.collectAsState()
    val leads by viewModel.leads.collectAsState()
    val client by viewModel.mortgageSelectedClient.collectAsState()
    val address by viewModel.mortgagePropertyAddress.collectAsState()
    val term by viewModel.mortgageLoanTerm.collectAsState()
    val jurisdiction by viewModel.mortgageSelectedJurisdiction.collectAsState()
    val customTax by viewModel.mortgageCustomTaxAnnual.collectAsState()
    val pmiEnabled by viewModel.mortgagePmiEnabled.collectAsState()
    var showPicker by remember { mutableStateOf(false) }
    // Non-null text opens the summary dialog; setting it back to null closes it.
    var summary by remember { mutableStateOf<String?>(null) }
    // The affordability budget is kept as raw text and never sent to the view model.
    var budgetText by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Mortgage Calculator", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Client: ${client?.fullName ?: "None"}",
                        Modifier.weight(1f).testTag("mortgage_client_name"),
                        fontWeight = FontWeight.SemiBold
                    )
                    // Only opens the client picker dialog declared after this Column.
                    OutlinedButton({ showPicker = true }, Modifier.testTag("mortgage_client_button")) { Text("Choose") }
                }
                // The property row and its clear button appear only when the address is not blank.
                if (address.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Property: $address", Modifier.weight(1f).testTag("mortgage_address"))
                        IconButton(viewModel::clearMortgagePropertyAddress, Modifier.testTag("mortgage_address_clear")) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear property address")
                        }
                    }
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed on the client id, so choosing a different client rebuilds this field from
                // the view model's current home price; typing never changes the key. The let drops
                // null, so emptying the box leaves the last price in the view model.
                NumberField("Home price ($)", "mortgage_price_input", client?.id, { viewModel.mortgageHomePrice.value }) {
                    it?.let(viewModel::updateMortgageHomePrice)
                }
                // With a null key, the field reads the view model once when first composed and
                // then keeps its own text. A down payment changed elsewhere does not show here
                // while the field stays composed.
                NumberField("Down payment (%)", "mortgage_down_input", null, { viewModel.mortgageDownPaymentPercent.value }) {
                    it?.let(viewModel::updateMortgageDownPaymentPercent)
                }
                NumberField("Interest rate (%)", "mortgage_rate_input", null, { viewModel.mortgageInterestRate.value }) {
                    it?.let(viewModel::updateMortgageInterestRate)
                }
                Text("Loan term", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per LoanTermType entry; the selected chip is the term collected
                    // from the view model.
                    LoanTermType.entries.forEach { t ->
                        FilterChip(
                            selected = t == term,
                            onClick = { viewModel.updateMortgageLoanTerm(t) },
                            label = { Text(t.label) },
                            modifier = Modifier.testTag("mortgage_term_${t.name}")
                        )
                    }
                }
                Text("Tax jurisdiction: ${jurisdiction.name} (${jurisdiction.stateCode})", style = MaterialTheme.typography.labelLarge)
                Text(jurisdiction.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The test tag uses the index, not the name, so tags follow the order of
                    // TaxJurisdictions.presets.
                    TaxJurisdictions.presets.forEachIndexed { i, j ->
                        FilterChip(
                            selected = j == jurisdiction,
                            onClick = { viewModel.updateMortgageJurisdiction(j) },
                            label = { Text("${j.name} ${j.averageRatePercent}%") },
                            modifier = Modifier.testTag("mortgage_jurisdiction_$i")
                        )
                    }
                }
                // Keyed on the jurisdiction paired with whether custom tax is unset. Picking a
                // jurisdiction, or switching between a custom amount and the rate, rebuilds both
                // tax fields from the view model values.
                NumberField("Tax rate (%/yr)", "mortgage_tax_rate_input", jurisdiction to (customTax == null), { viewModel.mortgageAnnualTaxRate.value }) {
                    it?.let(viewModel::updateMortgageTaxRate)
                }
                NumberField("Custom yearly tax ($, blank = use rate)", "mortgage_custom_tax_input", jurisdiction to (customTax == null), { viewModel.mortgageCustomTaxAnnual.value }) {
                    // Unlike the other fields, this one forwards null. A blank box therefore
                    // clears the custom yearly amount, and the breakdown below then labels the tax
                    // with a rate instead of "custom".
                    viewModel.updateMortgageCustomTaxAnnual(it)
                }
                NumberField("Insurance ($/mo)", "mortgage_insurance_input", null, { viewModel.mortgageHomeInsuranceMonthly.value }) {
                    it?.let(viewModel::updateMortgageInsurance)
                }
                NumberField("HOA ($/mo)", "mortgage_hoa_input", null, { viewModel.mortgageHoaMonthly.value }) {
                    it?.let(viewModel::updateMortgageHoa)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("PMI when under 20% down", Modifier.weight(1f))
                    // The toggle passes its new checked value straight to the view model. The PMI
                    // row below is driven by calc.hasPmi, not by this switch directly.
                    Switch(pmiEnabled, viewModel::updateMortgagePmiEnabled, Modifier.testTag("mortgage_pmi_switch"))
                }
                NumberField("Extra monthly payment ($)", "mortgage_extra_input", null, { viewModel.mortgageExtraMonthlyPayment.value }) {
                    it?.let(viewModel::updateMortgageExtraPayment)
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Monthly payment", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "Total monthly: ${formatCurrency(calc.totalMonthlyPayment)}",
                    Modifier.testTag("mortgage_total_monthly"),
                    style = MaterialTheme.typography.headlineSmall,
                    color = EstateGold,
                    fontWeight = FontWeight.Bold
                )
                BreakdownRow("Principal & interest", calc.monthlyPrincipalAndInterest, "mortgage_pi_row")
                // Shows "custom" when a yearly amount is set; otherwise it shows the rate the
                // calculation used, with two decimals in US format, e.g. 1.1 becomes "1.10%".
                val taxBasis = if (customTax != null) "custom" else "${"%.2f".format(Locale.US, calc.propertyTaxRateUsed)}%"
                BreakdownRow("Property tax ($taxBasis, ${formatCurrency(calc.annualPropertyTax)}/yr)", calc.monthlyPropertyTax, "mortgage_tax_row")
                BreakdownRow("Insurance", calc.monthlyHomeInsurance, "mortgage_insurance_row")
                if (calc.hasPmi) BreakdownRow("PMI", calc.monthlyPmi, "mortgage_pmi_row")
                BreakdownRow("HOA", calc.monthlyHoa, "mortgage_hoa_row")
                HorizontalDivider()
                // The percent is shown with one decimal, e.g. 20 becomes "20.0%".
                BreakdownRow("Down payment (${"%.1f".format(Locale.US, calc.downPaymentPercent)}%)", calc.downPaymentAmount, "mortgage_down_row")
                BreakdownRow("Loan amount", calc.loanAmount, "mortgage_loan_row")
                BreakdownRow("Total interest", calc.totalInterestPaidOverLife, "mortgage_interest_row")
                BreakdownRow("Lifetime cost (${calc.termYears} yrs)", calc.totalAmountPaidOverLife, "mortgage_lifetime_row")
                BreakdownRow("Recommended income (28% DTI)", calc.recommendedAnnualIncome, "mortgage_income_row")
                // The savings line appears only for a positive extra payment; payoff years print
                // with one decimal, e.g. "24.5".
                if (calc.extraMonthlyPayment > 0) {
                    Text(
                        "Extra ${formatCurrency(calc.extraMonthlyPayment)}/mo: ${calc.monthsSavedWithExtraPayment} months saved, " +
                            "${formatCurrency(calc.interestSavedWithExtraPayment)} interest saved, paid off in ${"%.1f".format(Locale.US, calc.payoffYearsWithExtraPayment)} years",
                        Modifier.testTag("mortgage_extra_savings"),
                        color = EstateEmerald
                    )
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Amortization by year", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                val schedule = calc.amortizationSchedule
                val barColor = MaterialTheme.colorScheme.primary
                // Draws one bar per schedule year. Each bar's height is that year's remaining
                // balance relative to the starting loan amount.
                Canvas(Modifier.fillMaxWidth().height(80.dp).testTag("mortgage_amort_chart")) {
                    // Skips drawing for an empty schedule, which would divide the width by zero
                    // bars, and for a non-positive loan amount, which would divide the balance by
                    // zero.
                    if (schedule.isEmpty() || calc.loanAmount <= 0) return@Canvas
                    // Each slot is the width divided by the number of years, and a bar fills 80%
                    // of its slot to leave a gap. With 30 years on a 300px canvas, a slot is 10px
                    // and a bar 8px.
                    val w = size.width / schedule.size
                    schedule.forEachIndexed { i, y ->
                        val h = (y.remainingBalance / calc.loanAmount).toFloat() * size.height
                        // Canvas y grows downward, so the top edge sits at the height minus the
                        // bar height; that stands each bar on the bottom.
                        drawRect(barColor, Offset(i * w, size.height - h), Size(w * 0.8f, h))
                    }
                }
                // The header uses the same AmortRow column weights as the data rows, so the
                // columns line up.
                AmortRow("Year", "Principal", "Interest", "Balance", bold = true)
                schedule.forEach { y ->
                    AmortRow(
                        "${y.year}", formatCurrency(y.principalPaidThisYear), formatCurrency(y.interestPaidThisYear),
                        formatCurrency(y.remainingBalance), Modifier.testTag("mortgage_amort_row_${y.year}")
                    )
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The summary text is built once on tap and stored, which opens the dialog below.
                // It is not rebuilt while the dialog stays open, even if inputs change.
                Button({ summary = viewModel.generateClientMortgageSummary() }, Modifier.fillMaxWidth().testTag("mortgage_summary_button")) {
                    Text("Client summary")
                }
                // Disabled when no client is chosen, and the let also guards the click. It sends
                // the calculation as it is at tap time along with the client.
                OutlinedButton(
                    { client?.let { viewModel.startEmailCampaignWithMortgage(it, calc) } },
                    Modifier.fillMaxWidth().testTag("mortgage_email_button"),
                    enabled = client != null
                ) { Text("Email to client") }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Affordability", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    budgetText, { budgetText = it },
                    Modifier.fillMaxWidth().testTag("mortgage_budget_input"),
                    label = { Text("Monthly budget ($)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // Recomputed on each recomposition from the budget and the current calculation's
                // down payment, rate, term years, tax rate used, insurance and HOA. Empty or
                // non-numeric text shows no result.
                budgetText.toDoubleOrNull()?.let { budget ->
                    val max = MortgageCalculator.calculateAffordabilityMaxPrice(
                        budget, calc.downPaymentPercent, calc.interestRatePercent, calc.termType.years,
                        calc.propertyTaxRateUsed, calc.monthlyHomeInsurance, calc.monthlyHoa
                    )
                    Text("Max price: ${formatCurrency(max)}", Modifier.testTag("mortgage_max_price"), fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // Lists every lead as a clickable row whose handler is built by LeadSelectAction from
    // setMortgageClient and that lead. Done only closes the dialog, while Clear client sets the
    // client to null and then closes it.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            title = { Text("Choose client") },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    leads.forEach { lead ->
                        Column(
                            Modifier.fillMaxWidth().testTag("mortgage_client_option_${lead.id}")
                                .clickable(onClick = LeadSelectAction(viewModel::setMortgageClient, lead))
                        ) {
                            // The current client is marked by comparing ids rather than object
                            // equality.
                            with(LeadPickerItemContent(lead.id == client?.id, lead)) { Content() }
                        }
                    }
                }
            },
            confirmButton = { TextButton({ showPicker = false }, Modifier.testTag("mortgage_client_done")) { Text("Done") } },
            dismissButton = {
                TextButton({ viewModel.setMortgageClient(null); showPicker = false }, Modifier.testTag("mortgage_client_clear")) {
                    Text("Clear client")
                }
            }
        )
    }

    summary?.let { text ->
        AlertDialog(
            onDismissRequest = { summary = null },
            title = { Text("Client summary") },
            text = {
                Text(text, Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()).testTag("mortgage_summary_text"),
                    style = MaterialTheme.typography.bodySmall)
            },
            confirmButton = {
                TextButton({
                    // A plain-text share intent with a fixed subject and the summary as its body.
                    // Wrapping it in a chooser lets the user pick the target app each time.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Mortgage estimate")
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    context.startActivity(Intent.createChooser(send, "Share mortgage summary"))
                }, Modifier.testTag("mortgage_share_button")) { Text("Share") }
            },
            dismissButton = { TextButton({ summary = null }) { Text("Close") } }
        )
    }
}

/**
 * Formats a field's initial text without ".0" for whole numbers: 250000.0 becomes "250000", while
 * 6.5 stays "6.5".
 */
private fun plain(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/**
 * A text field that owns its text and reports parsed numbers. remember(resetKey) calls current()
 * only on first composition or when resetKey changes, so the view model value is not observed on
 * other recompositions. Each edit updates the text, but the value is forwarded only when it
 * parses, or as null when the box is blank. Partial input such as "-" is therefore shown but not
 * sent, and the view model keeps its previous value.
 */
@Composable
private fun NumberField(label: String, tag: String, resetKey: Any?, current: () -> Double?, onValue: (Double?) -> Unit) {
    var text by remember(resetKey) { mutableStateOf(current()?.let(::plain) ?: "") }
    OutlinedTextField(
        value = text,
        onValueChange = { t ->
            text = t
            val parsed = t.toDoubleOrNull()
            if (parsed != null || t.isBlank()) onValue(parsed)
        },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}

@Composable
private fun BreakdownRow(label: String, amount: Double, tag: String) {
    // mergeDescendants makes the label and amount a single semantics node, so accessibility
    // services read them together and the test tag finds both texts under one node.
    Row(Modifier.fillMaxWidth().testTag(tag).semantics(mergeDescendants = true) {}, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(formatCurrency(amount), fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Fixed weights of 0.5, 1, 1 and 1.2 split the width out of a total of 3.7, so every row built
 * here shares the same column edges. Bold is used only for the header.
 */
@Composable
private fun AmortRow(a: String, b: String, c: String, d: String, modifier: Modifier = Modifier, bold: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(modifier.fillMaxWidth()) {
        listOf(a to 0.5f, b to 1f, c to 1f, d to 1.2f).forEach { (s, w) ->
            Text(s, Modifier.weight(w), style = MaterialTheme.typography.bodySmall, fontWeight = weight)
        }
    }
}
