/*
 * Flips one lead's membership in the shared selectedIds list: invoking it removes the lead's id
 * when isChecked was true at construction, otherwise adds it. The flag is captured once, so the
 * direction follows the state at construction, not what selectedIds holds when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.model.Lead

// ═══════════════════════════════════════════════════════════════════════════════
// SELECTABLE LEAD ROW (checkbox toggle)
// ═══════════════════════════════════════════════════════════════════════════════

internal class LeadSelectionToggle(
    private val isChecked: Boolean,
    private val selectedIds: SnapshotStateList<String>,
    private val lead: Lead
) : () -> Unit {
    override fun invoke() {
        if (isChecked) {
            selectedIds.remove(lead.id)
        } else {
            selectedIds.add(lead.id)
        }
    }
}
