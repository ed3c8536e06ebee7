/*
 * Binds one lead to a selection callback, so calling the action reports that lead.
 */
package com.example.ui.screens

import com.example.model.Lead

class LeadSelectAction(private val onLeadSelected: (Lead) -> Unit, private val lead: Lead) : () -> Unit {
    override fun invoke() {
        onLeadSelected(lead)
    }
}
