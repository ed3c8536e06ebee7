package com.example.ui.scanner

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.camera.CameraCapture
import com.example.model.DocumentType
import com.example.model.MLSListing
import com.example.ui.components.formatCurrency

private data class ScannedPage(
    val type: DocumentType?,
    val buyer: String?,
    val address: String?,
    val price: Double?,
    val earnest: Double?,
    val days: Int?,
    val raw: String
) {
    val missing: List<String>
        get() = listOfNotNull(
            "document type".takeIf { type == null }, "buyer".takeIf { buyer == null },
            "property address".takeIf { address == null }, "purchase price".takeIf { price == null },
            "earnest money".takeIf { earnest == null }, "closing days".takeIf { days == null }
        )
}

@Composable
fun DocumentScannerScreen(
    initialMode: ScannerMode,
    mlsListings: List<MLSListing>,
    onDismiss: () -> Unit,
    onDocumentScanned: (DocumentType, String, String, Double, Double, Int, String) -> Unit,
    onListingDetected: (MLSListing) -> Unit,
    onRunValuationFromQr: (MLSListing) -> Unit
) {
    var mode by remember { mutableStateOf(initialMode) }
    var message by remember { mutableStateOf<String?>(null) }
    var listing by remember { mutableStateOf<MLSListing?>(null) }
    var page by remember { mutableStateOf<ScannedPage?>(null) }

    fun capture() {
        listing = null
        page = null
        val captured = CameraCapture.capture()?.takeIf { it.isNotBlank() }
        message = when {
            captured == null -> "Nothing captured"
            mode == ScannerMode.PROPERTY_SIGN_QR -> {
                listing = matchListing(captured, mlsListings)
                if (listing == null) "No MLS listing matches this code" else null
            }
            else -> parsePage(captured).let { scanned ->
                page = scanned
                scanned.missing.takeIf { it.isNotEmpty() }?.let { "Missing fields: ${it.joinToString(", ")}" }
            }
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().testTag("document_scanner_screen")) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Scanner", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("scanner_close_btn")) {
                        Icon(Icons.Default.Close, contentDescription = "Close scanner")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ScannerMode.entries.forEach { m ->
                        FilterChip(
                            selected = mode == m,
                            onClick = { mode = m; message = null; listing = null; page = null },
                            label = { Text(m.title) },
                            modifier = Modifier.testTag("scanner_mode_${m.name}")
                        )
                    }
                }
                Box(
                    modifier = Modifier.fillMaxWidth().height(240.dp).background(Color(0xFF1E1E1E), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.fillMaxSize().padding(28.dp).border(BorderStroke(2.dp, Color.White.copy(alpha = 0.7f)), RoundedCornerShape(8.dp)))
                    Text("Camera preview unavailable", color = Color.White)
                }
                Button(onClick = { capture() }, modifier = Modifier.fillMaxWidth().testTag("scanner_capture_btn")) { Text("Capture") }
                message?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("scanner_message"))
                }
                listing?.let { found ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("MLS #${found.mlsId}", style = MaterialTheme.typography.labelMedium)
                            Text(found.address, fontWeight = FontWeight.Bold)
                            Text("${found.city}, ${found.state} ${found.zipCode}")
                            Text(formatCurrency(found.listPrice), color = MaterialTheme.colorScheme.primary)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { onListingDetected(found) }, modifier = Modifier.testTag("scanner_open_listing_btn")) { Text("Open listing") }
                                OutlinedButton(onClick = { onRunValuationFromQr(found) }, modifier = Modifier.testTag("scanner_run_valuation_btn")) { Text("Run valuation") }
                            }
                        }
                    }
                }
                page?.let { scanned ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            fieldLines(scanned).forEach { (label, value) -> Text("$label: ${value ?: "—"}") }
                            if (scanned.missing.isEmpty()) {
                                Button(
                                    onClick = {
                                        onDocumentScanned(scanned.type!!, scanned.buyer!!, scanned.address!!, scanned.price!!, scanned.earnest!!, scanned.days!!, summaryOf(scanned))
                                    },
                                    modifier = Modifier.testTag("scanner_file_document_btn")
                                ) { Text("File document") }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun matchListing(payload: String, listings: List<MLSListing>): MLSListing? =
    listings.filter { it.mlsId.isNotBlank() && payload.contains(it.mlsId, ignoreCase = true) }.maxByOrNull { it.mlsId.length }

private fun labelledFields(text: String): Map<String, String> =
    text.lines().mapNotNull { line ->
        val i = line.indexOf(':')
        if (i <= 0) return@mapNotNull null
        val value = line.substring(i + 1).trim()
        if (value.isEmpty()) null else line.substring(0, i).trim().lowercase().replace(Regex("\\s+"), " ") to value
    }.distinctBy { it.first }.toMap()

private fun Map<String, String>.firstOf(vararg labels: String): String? = labels.firstNotNullOfOrNull { this[it] }

private fun parseAmount(value: String?): Double? =
    value?.let { Regex("\\d[\\d,]*(\\.\\d+)?").find(it)?.value?.replace(",", "")?.toDoubleOrNull() }

private fun parseDocumentType(value: String?): DocumentType? {
    val words = value?.lowercase()?.split(Regex("[^a-z0-9]+"))?.filter { it.isNotBlank() }.orEmpty()
    if (words.isEmpty()) return null
    return DocumentType.entries.firstOrNull { type ->
        listOf(type.title, type.shortCode, type.name.replace('_', ' ')).any { c -> words.all { c.lowercase().contains(it) } }
    }
}

private fun parsePage(text: String): ScannedPage {
    val f = labelledFields(text)
    return ScannedPage(
        type = parseDocumentType(f.firstOf("document type", "type")),
        buyer = f.firstOf("buyer", "client"),
        address = f.firstOf("property address", "property", "address"),
        price = parseAmount(f.firstOf("purchase price", "price")),
        earnest = parseAmount(f.firstOf("earnest money")),
        days = f.firstOf("closing days", "closing")?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() },
        raw = text.trim()
    )
}

private fun fieldLines(p: ScannedPage): List<Pair<String, String?>> = listOf(
    "Document type" to p.type?.let { "${it.title} (${it.shortCode})" },
    "Buyer" to p.buyer,
    "Property address" to p.address,
    "Purchase price" to p.price?.let { formatCurrency(it) },
    "Earnest money" to p.earnest?.let { formatCurrency(it) },
    "Closing" to p.days?.let { "$it days" }
)

private fun summaryOf(p: ScannedPage): String =
    "Scanned physical document\n" + fieldLines(p).joinToString("\n") { (label, value) -> "$label: $value" } +
        "\n\nPage text:\n" + p.raw
