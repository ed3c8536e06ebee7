/*
 * Maps each lead stage to a color pair and a label, building a new StageVisualTheme on every call.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import com.example.model.LeadStage

object StageThemeRegistry {
    /**
     * The when has no else branch, so as an expression it compiles only while a branch exists for
     * every LeadStage value, and a new stage needs its own theme here. Each theme echoes the stage
     * it was asked for and pairs a dark primary color with a pale container color in the same hue.
     */
    fun getTheme(stage: LeadStage): StageVisualTheme {
        return when (stage) {
            LeadStage.NEW_INQUIRY -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFF0284C7), // Cyan/Blue Dark
                containerColor = Color(0xFFE0F2FE), // Light cyan fill
                iconDescription = "New Leads"
            )
            // The label differs from the stage name: anything showing iconDescription gets this
            // text, not the enum name.
            LeadStage.CONTACTED -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFF4F46E5), // Indigo Dark
                containerColor = Color(0xFFEEF2FF), // Very light indigo fill
                iconDescription = "Qualified Clients"
            )
            // Likewise, this stage's shown text speaks of a tour rather than a viewing.
            LeadStage.VIEWING_SCHEDULED -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFFD97706), // Amber/Orange Dark
                containerColor = Color(0xFFFEF3C7), // Light amber fill
                iconDescription = "Tour Scheduled"
            )
            LeadStage.OFFER_SUBMITTED -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFF9333EA), // Purple Dark
                containerColor = Color(0xFFF3E8FF), // Light purple fill
                iconDescription = "Offer Submitted"
            )
            LeadStage.UNDER_CONTRACT -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFFEA580C), // Orange Dark
                containerColor = Color(0xFFFFEDD5), // Light orange fill
                iconDescription = "Under Contract"
            )
            // The green pair marks the only stage labeled as won.
            LeadStage.CLOSED -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFF059669), // Emerald Dark Green
                containerColor = Color(0xFFD1FAE5), // Light success fill
                iconDescription = "Closed Won"
            )
            LeadStage.NURTURE -> StageVisualTheme(
                stage = stage,
                primaryColor = Color(0xFF64748B), // Slate Gray
                containerColor = Color(0xFFF1F5F9), // Light silver fill
                iconDescription = "Long-Term Nurture"
            )
        }
    }
}
