/*
 * Draws one picker row for a lead: its name, a money line and a target line stacked on the left,
 * and a check icon on the right when the row is selected. The caller builds the class with the
 * selection flag and the lead, then calls Content from inside a Column, which its ColumnScope
 * receiver requires.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.model.Lead
import com.example.ui.components.formatCurrency
import com.example.ui.theme.EstateEmerald

/**
 * Both inputs are fixed at construction, so showing a change in selection needs a new instance.
 */
class LeadPickerItemContent(private val isSelected: Boolean, private val lead: Lead) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text the width left beside the icon, so long names don't push
            // the check off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = lead.fullName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Pre-approved leads show the amount and lender in EstateEmerald; other leads show
                // their budget range, with both ends passed through formatCurrency.
                Text(
                    text = if (lead.preApproved) {
                        "Pre-approved: ${formatCurrency(lead.preApprovalAmount)} (${lead.preApprovalLender})"
                    } else {
                        "Budget: ${formatCurrency(lead.budgetMin)} - ${formatCurrency(lead.budgetMax)}"
                    },
                    color = if (lead.preApproved) EstateEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "Target: ${lead.targetNeighborhood} • ${lead.stage.label}",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Only selected rows get the icon; its null contentDescription marks it as decorative,
            // so screen readers skip it.
            if (isSelected) {
                Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
