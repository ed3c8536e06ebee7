/*
 * Colors and label for drawing one lead stage, built by StageThemeRegistry.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import com.example.model.LeadStage

data class StageVisualTheme(
    val stage: LeadStage,
    val primaryColor: Color,
    val containerColor: Color,
    val iconDescription: String
)
