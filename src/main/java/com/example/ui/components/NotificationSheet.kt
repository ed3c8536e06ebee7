package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.AgentAlert
import com.example.ui.theme.EstateCoral
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSheet(
    alerts: List<AgentAlert>,
    fcmToken: String,
    onDismiss: () -> Unit,
    onMarkAllRead: () -> Unit,
    onSimulatePriceDrop: () -> Unit,
    onSimulateNewLead: () -> Unit,
    onSimulateClosingAlert: () -> Unit,
    onAlertClick: (AgentAlert) -> Unit
) {
    val unread = alerts.count { !it.isRead }
    val timeFormat = remember { SimpleDateFormat("MMM d, h:mm a", Locale.US) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        modifier = Modifier.testTag("notification_sheet")
    ) {
        LazyColumn(
            modifier = Modifier.testTag("notification_list"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Notifications", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text("$unread unread", style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("notification_unread_count"))
                    }
                    TextButton(onClick = onMarkAllRead, enabled = unread > 0, modifier = Modifier.testTag("mark_all_read_button")) {
                        Text("Mark all read")
                    }
                }
            }
            if (alerts.isEmpty()) item { Text("No alerts yet", style = MaterialTheme.typography.bodyMedium) }
            items(alerts) { alert ->
                Card(onClick = { onAlertClick(alert) }, modifier = Modifier.fillMaxWidth().testTag("alert_item_${alert.id}")) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                        Box(
                            Modifier.padding(top = 6.dp).size(8.dp)
                                .then(if (!alert.isRead) Modifier.background(EstateCoral, CircleShape).testTag("unread_dot") else Modifier)
                        )
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(alert.alertType.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                if (alert.isCriticalAction) {
                                    Spacer(Modifier.width(6.dp))
                                    Text("URGENT", style = MaterialTheme.typography.labelSmall, color = EstateCoral, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.weight(1f))
                                Text(timeFormat.format(Date(alert.timestamp)), style = MaterialTheme.typography.labelSmall)
                            }
                            Text(alert.title, fontWeight = if (alert.isRead) FontWeight.Normal else FontWeight.Bold)
                            Text(alert.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Test push alerts", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = onSimulatePriceDrop, modifier = Modifier.fillMaxWidth().testTag("simulate_price_drop_button")) {
                        Text("Simulate price drop")
                    }
                    OutlinedButton(onClick = onSimulateNewLead, modifier = Modifier.fillMaxWidth().testTag("simulate_new_lead_button")) {
                        Text("Simulate new lead")
                    }
                    OutlinedButton(onClick = onSimulateClosingAlert, modifier = Modifier.fillMaxWidth().testTag("simulate_closing_button")) {
                        Text("Simulate closing deadline")
                    }
                }
            }
            item {
                Column {
                    Text("FCM device token", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    SelectionContainer {
                        Text(
                            fcmToken,
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.testTag("fcm_token_text")
                        )
                    }
                }
            }
        }
    }
}
