/*
 * Draws one selectable lead row inside a card's column: a checkbox, a small gap, then the lead's
 * name above its neighborhood and budget range. The checkbox shows the isChecked value passed in
 * at construction and writes each change straight into the shared selectedIds list, which is
 * snapshot state, so composables reading that list recompose.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.Lead
import java.util.Locale

internal class LeadRowContent(
    private val isChecked: Boolean,
    private val lead: Lead,
    private val selectedIds: SnapshotStateList<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The checked state comes from isChecked, not from selectedIds, so the box shows a
            // change only once the caller builds this object again with a new value.
            Checkbox(
                checked = isChecked,
                onCheckedChange = { checked ->
                    if (checked) selectedIds.add(lead.id)
                    else selectedIds.remove(lead.id)
                },
                colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colorScheme.primary)
            )

            Spacer(modifier = Modifier.width(6.dp))

            // weight(1f) lets the text column take all the width left after the checkbox and
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = lead.fullName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Budgets are divided by one million and shown to one decimal with US formatting,
                // e.g. budgetMin 1,500,000 and budgetMax 2,000,000 give "$1.5M-$2.0M"; the first
                // "$" of each "$${" is a literal dollar sign.
                Text(
                    text = "${lead.targetNeighborhood} • $${String.format(Locale.US, "%.1f", lead.budgetMin / 1_000_000.0)}M-$${String.format(Locale.US, "%.1f", lead.budgetMax / 1_000_000.0)}M",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
