/*
 * Shows the MLS listing browser: a searchable list of listings, filtered by status, that switches
 * to a detail view for one listing while that listing is being inspected. MlsScreen reads all of
 * its state from EstateViewModel flows and filters the listings locally on each recomposition.
 * Every user action (search text, status chip, QR scan, card tap, back, detail actions) goes back
 * to the view model rather than being held here. The card and detail views share PriceLine,
 * StatusBadge, specs and statusColor, so price, status color and the bed/bath/area line look the
 * same in both.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.model.ListingStatus
import com.example.model.MLSListing
import com.example.ui.EstateViewModel
import com.example.ui.components.formatCurrency
import com.example.ui.scanner.ScannerMode
import com.example.ui.theme.EstateAmber
import com.example.ui.theme.EstateCoral
import com.example.ui.theme.EstateEmerald
import com.example.ui.theme.EstateGold
import com.example.ui.theme.EstateTeal
import java.util.Locale

@Composable
fun MlsScreen(viewModel: EstateViewModel) {
    val listings by viewModel.mlsListings.collectAsState()
    val query by viewModel.mlsSearchQuery.collectAsState()
    val statusFilter by viewModel.selectedMlsStatusFilter.collectAsState()
    val inspecting by viewModel.inspectingMlsListing.collectAsState()
    val dbConnected by viewModel.isLocalDatabaseConnected.collectAsState()

    // This is registered before the early return below so it stays composed while the detail view
    // is showing. When nothing is being inspected it is disabled, and back presses fall through to
    // whatever else handles them. In the detail view, back clears the inspected listing, and the
    // list comes back on the next recomposition.
    BackHandler(enabled = inspecting != null) { viewModel.inspectMlsListing(null) }
    // Copied to a local val because a delegated property cannot be smart-cast to non-null after
    // the null check.
    val current = inspecting
    if (current != null) {
        MlsListingDetail(current, viewModel)
        // Returning here means the search bar, chips and list are not composed at all while a
        // listing is open. The query and status filter live in the view model, so they are
        // unchanged when the user goes back.
        return
    }

    // Trimmed only for matching and for the empty message. The text field still shows the raw
    // query, so leading or trailing spaces do not block matches.
    val q = query.trim()
    // A listing passes when it fits both the status filter (null means any status) and the query.
    // The query matches as a case-insensitive substring of address, city, zip code or MLS id. For
    // example, with All selected, query "12" keeps a listing whose zip is 12345 or whose MLS id
    // contains 12.
    val filtered = listings.filter { l ->
        (statusFilter == null || l.status == statusFilter) &&
            (q.isEmpty() || listOf(l.address, l.city, l.zipCode, l.mlsId).any { it.contains(q, ignoreCase = true) })
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::setMlsSearchQuery,
                modifier = Modifier.weight(1f).testTag("mls_search_field"),
                placeholder = { Text("Address, city, zip or MLS #") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing goes through the view model just as typing does, so the query
                        // flow stays the only source of the field's value.
                        IconButton(onClick = { viewModel.setMlsSearchQuery("") }, Modifier.testTag("mls_search_clear_btn")) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear search")
                        }
                    }
                },
                singleLine = true
            )
            // Only asks the view model to open the scanner in property-sign QR mode; this screen
            // does nothing with a scan result itself.
            IconButton(
                onClick = { viewModel.openScanner(ScannerMode.PROPERTY_SIGN_QR) },
                modifier = Modifier.testTag("mls_scan_qr_btn")
            ) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan property sign QR", tint = EstateGold)
            }
        }
        // Scrolls horizontally so the chips stay reachable on narrow screens, however many
        // ListingStatus entries there are.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The All chip is selected exactly when no status filter is set, and tapping it sets
            // the filter back to null.
            FilterChip(
                selected = statusFilter == null,
                onClick = { viewModel.setMlsStatusFilter(null) },
                label = { Text("All") },
                modifier = Modifier.testTag("mls_status_chip_all")
            )
            // One chip per ListingStatus entry, in declaration order; its test tag uses the enum
            // name, e.g. mls_status_chip_PENDING.
            ListingStatus.entries.forEach { status ->
                FilterChip(
                    selected = statusFilter == status,
                    onClick = { viewModel.setMlsStatusFilter(status) },
                    label = { Text(status.label) },
                    modifier = Modifier.testTag("mls_status_chip_${status.name}")
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Counts after and before filtering, e.g. "3 of 12 listings" when the query leaves
            // three matches.
            Text(
                "${filtered.size} of ${listings.size} listings",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f)
            )
            // A green dot labelled "Local DB synced" when the view model reports a connected local
            // database, and an amber dot labelled "In-memory" otherwise.
            Box(Modifier.size(8.dp).background(if (dbConnected) EstateEmerald else EstateAmber, CircleShape))
            Spacer(Modifier.width(4.dp))
            Text(
                if (dbConnected) "Local DB synced" else "In-memory",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("mls_db_indicator")
            )
        }
        if (filtered.isEmpty()) {
            // With an empty query, only the status filter can empty the list, so that message is
            // chosen. The same message shows when there are no listings at all and All is
            // selected.
            Text(
                if (q.isEmpty()) "No listings match this status" else "No listings match \"$q\"",
                modifier = Modifier.fillMaxWidth().padding(24.dp).testTag("mls_empty_message"),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("mls_listing_list"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Keys are MLS ids, which lazy lists require to be unique, so two listings sharing
                // an id in the filtered list fail at runtime. The keys also keep each item's state
                // with the right listing as filtering changes the list.
                items(filtered, key = { it.mlsId }) { listing ->
                    MlsListingCard(listing) { viewModel.inspectMlsListing(listing) }
                }
            }
        }
    }
}

@Composable
private fun MlsListingCard(listing: MLSListing, onClick: () -> Unit) {
    // The whole card is the click target. The caller's onClick asks the view model to inspect this
    // listing, which switches MlsScreen to the detail view.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("mls_listing_card_${listing.mlsId}")) {
        Row(Modifier.padding(10.dp)) {
            // A square tinted with the status color at 35% alpha, so the card's left block matches
            // its status badge.
            Box(Modifier.size(72.dp).background(statusColor(listing.status).copy(alpha = 0.35f), RoundedCornerShape(8.dp)))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                PriceLine(listing)
                Text(listing.address, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Text("${listing.city}, ${listing.state} ${listing.zipCode}", style = MaterialTheme.typography.bodySmall)
                Text(specs(listing), style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusBadge(listing.status)
                    Spacer(Modifier.width(6.dp))
                    Text("${listing.daysOnMarket} days on market", style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    "${listing.listingAgent} · ${listing.listingOffice}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Full-screen view of one listing with three parts: a header with a back button, a scrolling body,
 * and a fixed row of actions that hand the listing to the view model for valuation, mortgage or
 * email. The back button here and the BackHandler in MlsScreen both clear the inspected listing.
 */
@Composable
private fun MlsListingDetail(listing: MLSListing, viewModel: EstateViewModel) {
    Column(Modifier.fillMaxSize().testTag("mls_detail")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.inspectMlsListing(null) }, Modifier.testTag("mls_detail_close_btn")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to listings")
            }
            Text("MLS #${listing.mlsId}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            StatusBadge(listing.status)
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the list only the height left between the header and the action row.
        // That keeps the three action buttons visible at the bottom instead of scrolling away.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("mls_detail_list"),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                // A wide banner tinted with the status color, the detail-sized counterpart of the
                // card's square.
                Box(Modifier.fillMaxWidth().height(140.dp).background(statusColor(listing.status).copy(alpha = 0.35f), RoundedCornerShape(12.dp)))
            }
            item {
                PriceLine(listing)
                Text(listing.address, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("${listing.city}, ${listing.state} ${listing.zipCode} · ${listing.propertyType}", style = MaterialTheme.typography.bodySmall)
                Text(specs(listing), style = MaterialTheme.typography.bodyMedium)
                Text("${listing.daysOnMarket} days on market", style = MaterialTheme.typography.bodySmall)
            }
            item {
                HorizontalDivider()
                Fact("Price / sq ft", formatCurrency(listing.pricePerSqft))
                Fact("HOA", "${formatCurrency(listing.hoaMonthly)} / mo")
                Fact("Property tax", "${formatCurrency(listing.propertyTaxYearly)} / yr")
                Fact("School rating", "${listing.schoolRating} / 10")
                // The lot is left out when its size is zero or less. Otherwise it is grouped with
                // US separators, e.g. 8500 becomes "8,500 sq ft".
                if (listing.lotSizeSqft > 0) Fact("Lot", "%,d sq ft".format(Locale.US, listing.lotSizeSqft))
                Fact("Listed by", "${listing.listingAgent}, ${listing.listingOffice}")
                HorizontalDivider()
            }
            item { Text("Key features", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold) }
            // Each feature is its own lazy item shown as a bullet line. An empty list leaves the
            // heading with nothing under it.
            items(listing.keyFeatures) { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            item {
                Text("Description", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(listing.description, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each action passes the whole listing to the view model, which decides what the
            // action leads to.
            DetailAction("Valuation", Icons.AutoMirrored.Filled.TrendingUp, "mls_detail_valuation_btn") { viewModel.populateValuationFromMls(listing) }
            DetailAction("Mortgage", Icons.Default.Calculate, "mls_detail_mortgage_btn") { viewModel.openMortgageForMls(listing) }
            DetailAction("Email", Icons.Default.Email, "mls_detail_email_btn") { viewModel.startEmailCampaignForListing(listing) }
        }
    }
}

/**
 * Declared on RowScope so weight(1f) is available; three of these in one row each take a third of
 * the width. The icon has no content description because the label already names the action, and
 * maxLines = 1 keeps a long label from wrapping.
 */
@Composable
private fun RowScope.DetailAction(
    label: String,
    icon: ImageVector,
    tag: String,
    onClick: () -> Unit
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.weight(1f).testTag(tag),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * Shows the list price in gold. Only when the original price is higher, meaning the price was
 * reduced, the original price also appears struck through beside it. For example, list 450000 with
 * original 475000 shows both amounts, while an equal or lower original price shows the list price
 * alone.
 */
@Composable
private fun PriceLine(listing: MLSListing) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(formatCurrency(listing.listPrice), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = EstateGold)
        if (listing.originalPrice > listing.listPrice) {
            Spacer(Modifier.width(6.dp))
            Text(
                formatCurrency(listing.originalPrice),
                style = MaterialTheme.typography.bodySmall,
                textDecoration = TextDecoration.LineThrough,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("mls_original_price_${listing.mlsId}")
            )
        }
    }
}

/**
 * The label takes the spare width on the left, which pushes the semibold value to the right edge.
 */
@Composable
private fun Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The status label in white on a rounded pill of statusColor, so the badge always matches the card
 * square and the detail banner.
 */
@Composable
private fun StatusBadge(status: ListingStatus) {
    Text(
        status.label,
        style = MaterialTheme.typography.labelSmall,
        color = Color.White,
        modifier = Modifier.background(statusColor(status), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Builds the beds, baths and area line. A whole-number bath count loses its trailing ".0", so 2.0
 * shows as 2 while 2.5 stays 2.5, and square feet get US thousands separators. Example: beds 3,
 * baths 2.0 and sqft 1850 give "3 bd · 2 ba · 1,850 sq ft".
 */
private fun specs(l: MLSListing): String =
    "${l.beds} bd · ${l.baths.toString().removeSuffix(".0")} ba · ${"%,d".format(Locale.US, l.sqft)} sq ft"

/**
 * An exhaustive when over ListingStatus, so a new status fails to compile until it gets a color
 * here. Used by the card square, the detail banner and StatusBadge.
 */
private fun statusColor(status: ListingStatus): Color = when (status) {
    ListingStatus.ACTIVE -> EstateEmerald
    ListingStatus.PENDING -> EstateAmber
    ListingStatus.CONTINGENT -> EstateTeal
    ListingStatus.PRICE_DROP -> EstateCoral
    ListingStatus.CLOSED -> Color.Gray
}
