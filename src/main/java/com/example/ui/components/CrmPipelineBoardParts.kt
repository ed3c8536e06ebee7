/*
 * Stateless, parameterless composables supply the small visual pieces of a pipeline board: a
 * placeholder for a stage with no leads, arrow icons for moving a lead back or forward, and a
 * compact "Move" label. Every piece takes its colours from the enclosing MaterialTheme, so each
 * one follows whatever theme wraps it.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun EmptyStageMessage() : Unit {
    // The content is centred horizontally and stacked from the top. The 4dp spacer separates the
    // headline from the hint, and the hint uses the dimmer outline colour.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, content = {
        Text("No leads in this stage", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(height = 4.dp))
        Text("Drag leads here to advance status", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
    })
}

@Composable
internal fun PreviousStageIcon() : Unit {
    // AutoMirrored arrows flip in right-to-left layouts, so "back" still points toward the start
    // edge. The muted tint sets this icon apart from the primary-tinted forward icon.
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Move to previous stage", modifier = Modifier.size(size = 12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun MoveRowLabel() : Unit {
    // The icon's null contentDescription leaves the Text as the only part of this row that
    // accessibility services read.
    Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, content = {
        Text("Move", color = MaterialTheme.colorScheme.onSurface, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.width(width = 2.dp))
        Icon(Icons.Filled.MoreVert, contentDescription = null, modifier = Modifier.size(size = 10.dp))
    })
}

@Composable
internal fun AdvanceStageIcon() : Unit {
    // This icon keeps the same 12dp size as the back icon, and its primary tint makes forward the
    // emphasised direction.
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Advance to next stage", modifier = Modifier.size(size = 12.dp), tint = MaterialTheme.colorScheme.primary)
}
