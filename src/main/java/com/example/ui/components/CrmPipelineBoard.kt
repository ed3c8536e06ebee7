/*
 * Shows leads as a horizontally scrolling board with one fixed-width column per given stage, in
 * the given order. Each column lists the leads whose stage equals its own. Every card offers
 * previous, move-to and advance controls. The board never changes a lead itself; every change goes
 * out through the onMoveLead and onAdvanceLead callbacks, and the only state kept is each card's
 * menu-open flag.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.Lead
import com.example.model.LeadStage
import com.example.ui.screens.LeadItemContentType
import com.example.ui.screens.LeadItemContentTypeNone
import com.example.ui.screens.LeadItemKey

/**
 * A lead whose stage is not in stages appears in no column, and a stage listed twice gets two
 * identical columns.
 */
@Composable
fun CrmPipelineBoard(
    leads: List<Lead>,
    stages: List<LeadStage>,
    onLeadClick: (Lead) -> Unit,
    onMoveLead: (Lead, LeadStage) -> Unit,
    onAdvanceLead: (Lead) -> Unit,
    modifier: Modifier = Modifier
) {
    // The columns are 250 dp wide, so once they exceed the screen the whole row scrolls sideways.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("crm_pipeline_board"),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Leads are filtered again for every stage on each recomposition.
        stages.forEach { stage ->
            StageColumn(
                stage = stage,
                leads = leads.filter { it.stage == stage },
                onLeadClick = onLeadClick,
                onMoveLead = onMoveLead,
                onAdvanceLead = onAdvanceLead
            )
        }
    }
}

@Composable
private fun StageColumn(
    stage: LeadStage,
    leads: List<Lead>,
    onLeadClick: (Lead) -> Unit,
    onMoveLead: (Lead, LeadStage) -> Unit,
    onAdvanceLead: (Lead) -> Unit
) {
    // StageThemeRegistry supplies the container color, primary color and description text used by
    // the header and by this column's cards.
    val theme = StageThemeRegistry.getTheme(stage)
    Column(
        modifier = Modifier
            .width(250.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .testTag("board_column_${stage.name}")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(theme.containerColor)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(theme.primaryColor))
            Spacer(Modifier.width(8.dp))
            // Giving the labels weight 1 pushes the count badge to the header's right edge.
            Column(Modifier.weight(1f)) {
                Text(stage.label, color = theme.primaryColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(theme.iconDescription, color = theme.primaryColor.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(theme.primaryColor)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                // The badge counts only this column's filtered leads.
                Text(leads.size.toString(), color = Color.White, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            }
        }
        // An empty stage shows a message in place of the list, and the column below it stays
        // blank.
        if (leads.isEmpty()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) { EmptyStageMessage() }
        } else {
            // The list takes the height left under the header and scrolls within it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // LeadItemKey and LeadItemContentType build the item keys and content types from
                // the lead list, with the id selector passed in.
                items(
                    count = leads.size,
                    key = LeadItemKey({ it.id }, leads),
                    contentType = LeadItemContentType(LeadItemContentTypeNone, leads)
                ) { index ->
                    BoardLeadCard(leads[index], theme.primaryColor, onLeadClick, onMoveLead, onAdvanceLead)
                }
            }
        }
    }
}

@Composable
private fun BoardLeadCard(
    lead: Lead,
    accent: Color,
    onLeadClick: (Lead) -> Unit,
    onMoveLead: (Lead, LeadStage) -> Unit,
    onAdvanceLead: (Lead) -> Unit
) {
    // Stage navigation uses every LeadStage entry in declaration order, not the board's stages
    // list, so a target may be a stage the board does not show.
    val stages = LeadStage.entries
    val index = stages.indexOf(lead.stage)
    // The open flag is remembered per card, so opening one card's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    Card(
        onClick = { onLeadClick(lead) },
        modifier = Modifier.fillMaxWidth().testTag("board_card_${lead.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(lead.fullName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${formatCurrency(lead.budgetMin)} - ${formatCurrency(lead.budgetMax)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "${lead.temperature.label} • ${lead.targetNeighborhood}",
                style = MaterialTheme.typography.labelSmall,
                color = accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Moves to the previous declared stage and is disabled on the first, where index -
                // 1 would be out of range.
                IconButton(
                    onClick = { onMoveLead(lead, stages[index - 1]) },
                    enabled = index > 0,
                    modifier = Modifier.size(28.dp).testTag("board_prev_${lead.id}")
                ) { PreviousStageIcon() }
                Box {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                            .clickable { menuOpen = true }
                            .testTag("board_move_${lead.id}")
                    ) { MoveRowLabel() }
                    // The menu offers every stage except the current one. Choosing an entry closes
                    // the menu and then reports the move.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        stages.filter { it != lead.stage }.forEach { target ->
                            DropdownMenuItem(
                                text = { Text(target.label) },
                                onClick = {
                                    menuOpen = false
                                    onMoveLead(lead, target)
                                },
                                modifier = Modifier.testTag("move_option_${target.name}")
                            )
                        }
                    }
                }
                // Unlike the previous button, advancing names no target; onAdvanceLead picks it.
                // The button is disabled on the last declared stage.
                IconButton(
                    onClick = { onAdvanceLead(lead) },
                    enabled = index < stages.size - 1,
                    modifier = Modifier.size(28.dp).testTag("board_advance_${lead.id}")
                ) { AdvanceStageIcon() }
            }
        }
    }
}
