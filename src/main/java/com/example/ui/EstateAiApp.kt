/*
 * Builds the app's one top-level Compose screen: a scaffold with a top bar, a tab switcher and a
 * content area that shows one screen per selected tab. The tab switcher is a bottom navigation bar
 * on narrow windows and a side rail on wide ones, chosen from the measured width. Apart from
 * whether the role dialog is open, every value that decides what is shown comes from flows on the
 * shared EstateViewModel. Every button or item only calls a view-model method, and new values that
 * come back through those flows recompose the screen. The role dialog, notification sheet and
 * scanner overlay are emitted after the main layout, each behind its own flag, and a tapped alert
 * sends the user to a tab chosen from the alert's type.
 */
package com.example.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.R
import com.example.model.AlertType
import com.example.model.UserRole
import com.example.ui.components.NotificationSheet
import com.example.ui.components.RoleSwitcherDialog
import com.example.ui.scanner.DocumentScannerScreen
import com.example.ui.scanner.ScannerMode
import com.example.ui.screens.CrmScreen
import com.example.ui.screens.DocsAndMarketingScreen
import com.example.ui.screens.MlsScreen
import com.example.ui.screens.MortgageCalculatorScreen
import com.example.ui.screens.PerformanceScreen
import com.example.ui.screens.ValuationScreen
import com.example.ui.theme.EstateGold

/**
 * The opt-in is needed because CenterAlignedTopAppBar and TopAppBarDefaults are marked
 * experimental in Material3. The default viewModel() returns the instance scoped to the nearest
 * ViewModelStoreOwner, so recompositions and configuration changes reuse the same view model and
 * its flows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EstateAiApp(viewModel: EstateViewModel = viewModel()) {
    // These view-model flows are collected as Compose state, so any change to them recomposes this
    // function. The scanner state further down is collected the same way but only after the
    // Scaffold, which keeps the overlay drawn on top.
    val selectedTab by viewModel.selectedTab.collectAsStateWithLifecycle()
    // Used only for the label on the role chip and as the starting selection passed to the role
    // dialog.
    val currentRole by viewModel.currentRole.collectAsStateWithLifecycle()
    // One list feeds two places: the unread badge count on the bell and the full list shown in the
    // notification sheet.
    val alerts by viewModel.alerts.collectAsStateWithLifecycle()
    val showNotifications by viewModel.showNotifications.collectAsStateWithLifecycle()

    // Recomputed on every recomposition from the current list. For example, 5 alerts of which 2
    // have isRead false give a badge of 2; when every alert is read the count is 0 and the badge
    // is not drawn at all.
    val unreadAlertsCount = alerts.count { !it.isRead }

    // FCM token exposed by the view model
    val fcmToken by viewModel.fcmToken.collectAsStateWithLifecycle()

    // Captured once here and used by the share click, the notification permission check and the
    // two simulate calls in the notification sheet that take a context.
    val context = LocalContext.current
    // The launcher is registered during composition so it exists before any click calls launch.
    // Because the result is ignored, nothing here reacts to a grant or a denial; the sheet is
    // opened by the bell click itself, not by this callback.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        // The permission result is not used
    }

    // Dialogs state
    var showRoleDialog by remember { mutableStateOf(false) }

    // Back gesture from any other tab returns to the valuation tab
    BackHandler(enabled = selectedTab != MainTab.VALUATION) {
        // On the valuation tab this handler is disabled, so a back press there goes to the next
        // enabled handler or to the system default instead of being consumed.
        viewModel.selectTab(MainTab.VALUATION)
    }

    // BoxWithConstraints exposes the incoming layout constraints, and maxWidth from them picks
    // between the bottom bar and the side rail.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The comparison is strict. A 411dp-wide phone in portrait gets the bottom bar, an
        // 800dp-wide tablet gets the rail, and a window exactly 680dp wide still counts as narrow.
        val isTabletOrWide = maxWidth > 680.dp

        // The top bar is always present; the bottom bar slot is empty on wide windows, and the
        // padding the scaffold passes to its content reflects whichever bars are shown.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    navigationIcon = {
                        // Tappable Role Selector Button
                        Surface(
                            shape = RoundedCornerShape(20.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)),
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .clickable { showRoleDialog = true }
                                .testTag("role_selector_button")
                        ) {
                            // A compact chip built from an icon and a short role label; the whole
                            // Surface around it is the click target that opens the role dialog.
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    imageVector = Icons.Default.AdminPanelSettings,
                                    contentDescription = "Role",
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.width(4.dp))
                                // With no else branch, this expression compiles only while these
                                // four cases cover every UserRole value, so a new role needs a
                                // label here before the app builds.
                                val roleLabel = when (currentRole) {
                                    UserRole.MANAGING_BROKER -> "Broker"
                                    UserRole.TEAM_LEAD_SENIOR_AGENT -> "Senior Agent"
                                    UserRole.ASSOCIATE_AGENT -> "Associate"
                                    UserRole.TRANSACTION_COORDINATOR -> "Coordinator"
                                }
                                Text(
                                    text = roleLabel,
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    },
                    actions = {
                        // Share app button
                        IconButton(
                            onClick = {
                                val sendIntent: Intent = Intent().apply {
                                    // ACTION_SEND with a plain-text type and a text extra lets any
                                    // app that accepts shared text receive the message; the
                                    // chooser wrapping it makes the user pick a target each time.
                                    action = Intent.ACTION_SEND
                                    // The share message is read from string resources at click
                                    // time, so it follows the current locale.
                                    putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_message))
                                    type = "text/plain"
                                }
                                val shareIntent = Intent.createChooser(sendIntent, "Share Realtor Helper")
                                context.startActivity(shareIntent)
                            },
                            modifier = Modifier.testTag("top_bar_share_app_btn")
                        ) {
                            Icon(
                                imageVector = Icons.Default.Share,
                                contentDescription = "Share with friends",
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }

                        // QR Scanner Action
                        IconButton(
                            onClick = { viewModel.openScanner(ScannerMode.PROPERTY_SIGN_QR) },
                            modifier = Modifier.testTag("top_bar_qr_scanner_btn")
                        ) {
                            // Opens the scanner directly in property-sign QR mode; the view model
                            // holds that mode and the overlay at the end of this function reads it
                            // back.
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = "Document Scanner / QR Scanner",
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }

                        // Quick-Access Mortgage Calculator Button
                        IconButton(
                            onClick = { viewModel.selectTab(MainTab.MORTGAGE) },
                            modifier = Modifier.testTag("top_bar_mortgage_btn")
                        ) {
                            // Tinted gold while the mortgage tab is selected, so this shortcut
                            // shows the same selection as the navigation items.
                            Icon(
                                imageVector = Icons.Default.Payments,
                                contentDescription = "Mortgage Calculator",
                                tint = if (selectedTab == MainTab.MORTGAGE) EstateGold else MaterialTheme.colorScheme.onSurface
                            )
                        }

                        // Notifications Bell with Badge
                        IconButton(
                            onClick = {
                                // Request Notification permission when requested by user tap
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // POST_NOTIFICATIONS is a runtime permission only from Android
                                    // 13 (API 33), so older devices skip the check. On newer ones
                                    // the request is launched only when not yet granted, and
                                    // toggleNotifications(true) below runs right away without
                                    // waiting for the user's answer.
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }
                                viewModel.toggleNotifications(true)
                            },
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .testTag("notifications_bell_button")
                        ) {
                            BadgedBox(
                                badge = {
                                    if (unreadAlertsCount > 0) {
                                        // The badge is drawn only when at least one alert is
                                        // unread; a zero count leaves the bell icon bare.
                                        Badge(containerColor = Color(0xFFE11D48)) {
                                            // The count is shown as a plain number with no cap, so
                                            // 120 unread alerts show as "120".
                                            Text(unreadAlertsCount.toString(), color = Color.White)
                                        }
                                    }
                                }
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Notifications,
                                    contentDescription = "Alerts & Notifications",
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                )
            },
            bottomBar = {
                if (!isTabletOrWide) {
                    // Shown only on narrow windows. Each item is selected when selectedTab equals
                    // its tab, and a click only asks the view model to switch, so the highlight
                    // moves once the view model emits the new tab.
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface,
                        tonalElevation = 8.dp
                    ) {
                        // The six tabs here and in the rail below are listed in the same order
                        // with the same icons and labels; adding or renaming a tab means changing
                        // both lists and the content switch further down.
                        NavigationBarItem(
                            selected = selectedTab == MainTab.VALUATION,
                            onClick = { viewModel.selectTab(MainTab.VALUATION) },
                            icon = { Icon(Icons.Default.TrendingUp, contentDescription = "Valuation") },
                            label = { Text("Valuation") },
                            modifier = Modifier.testTag("nav_tab_valuation")
                        )
                        NavigationBarItem(
                            selected = selectedTab == MainTab.MLS,
                            onClick = { viewModel.selectTab(MainTab.MLS) },
                            icon = { Icon(Icons.Default.Storefront, contentDescription = "MLS Grid") },
                            label = { Text("MLS") },
                            modifier = Modifier.testTag("nav_tab_mls")
                        )
                        NavigationBarItem(
                            selected = selectedTab == MainTab.CRM,
                            onClick = { viewModel.selectTab(MainTab.CRM) },
                            icon = { Icon(Icons.Default.Group, contentDescription = "Smart CRM") },
                            label = { Text("CRM") },
                            modifier = Modifier.testTag("nav_tab_crm")
                        )
                        // The mortgage tab can also be reached from the payments shortcut in the
                        // top bar; both call the same selectTab with MainTab.MORTGAGE.
                        NavigationBarItem(
                            selected = selectedTab == MainTab.MORTGAGE,
                            onClick = { viewModel.selectTab(MainTab.MORTGAGE) },
                            icon = { Icon(Icons.Default.Calculate, contentDescription = "Mortgage Calculator") },
                            label = { Text("Mortgage") },
                            modifier = Modifier.testTag("nav_tab_mortgage")
                        )
                        NavigationBarItem(
                            selected = selectedTab == MainTab.DOCS_MARKETING,
                            onClick = { viewModel.selectTab(MainTab.DOCS_MARKETING) },
                            icon = { Icon(Icons.Default.Description, contentDescription = "Docs & Marketing") },
                            label = { Text("Docs") },
                            modifier = Modifier.testTag("nav_tab_docs")
                        )
                        NavigationBarItem(
                            selected = selectedTab == MainTab.PERFORMANCE,
                            onClick = { viewModel.selectTab(MainTab.PERFORMANCE) },
                            icon = { Icon(Icons.Default.Analytics, contentDescription = "Team Performance") },
                            label = { Text("Performance") },
                            modifier = Modifier.testTag("nav_tab_performance")
                        )
                    }
                }
            }
        ) { paddingValues ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Navigation Rail on larger screens (Tablets/Landscape Modes)
                if (isTabletOrWide) {
                    // The rail is the first child of the content Row, so it takes only its own
                    // width and the content Box's weight(1f) fills the rest. Unlike the bottom bar
                    // items, the rail items carry no test tags.
                    NavigationRail(
                        containerColor = MaterialTheme.colorScheme.surface,
                        modifier = Modifier.fillMaxHeight()
                    ) {
                        NavigationRailItem(
                            selected = selectedTab == MainTab.VALUATION,
                            onClick = { viewModel.selectTab(MainTab.VALUATION) },
                            icon = { Icon(Icons.Default.TrendingUp, contentDescription = "Valuation") },
                            label = { Text("Valuation") }
                        )
                        NavigationRailItem(
                            selected = selectedTab == MainTab.MLS,
                            onClick = { viewModel.selectTab(MainTab.MLS) },
                            icon = { Icon(Icons.Default.Storefront, contentDescription = "MLS Grid") },
                            label = { Text("MLS") }
                        )
                        NavigationRailItem(
                            selected = selectedTab == MainTab.CRM,
                            onClick = { viewModel.selectTab(MainTab.CRM) },
                            icon = { Icon(Icons.Default.Group, contentDescription = "Smart CRM") },
                            label = { Text("CRM") }
                        )
                        NavigationRailItem(
                            selected = selectedTab == MainTab.MORTGAGE,
                            onClick = { viewModel.selectTab(MainTab.MORTGAGE) },
                            icon = { Icon(Icons.Default.Calculate, contentDescription = "Mortgage Calculator") },
                            label = { Text("Mortgage") }
                        )
                        NavigationRailItem(
                            selected = selectedTab == MainTab.DOCS_MARKETING,
                            onClick = { viewModel.selectTab(MainTab.DOCS_MARKETING) },
                            icon = { Icon(Icons.Default.Description, contentDescription = "Docs & Marketing") },
                            label = { Text("Docs") }
                        )
                        NavigationRailItem(
                            selected = selectedTab == MainTab.PERFORMANCE,
                            onClick = { viewModel.selectTab(MainTab.PERFORMANCE) },
                            icon = { Icon(Icons.Default.Analytics, contentDescription = "Team Performance") },
                            label = { Text("Performance") }
                        )
                    }
                }

                // Content Area
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only the screen for the selected tab is in composition. Switching tabs
                    // removes the previous screen, so any state it keeps with remember is lost,
                    // while state kept in the shared view model survives.
                    when (selectedTab) {
                        MainTab.VALUATION -> ValuationScreen(viewModel)
                        MainTab.MLS -> MlsScreen(viewModel)
                        MainTab.CRM -> CrmScreen(viewModel)
                        MainTab.MORTGAGE -> MortgageCalculatorScreen(viewModel)
                        MainTab.DOCS_MARKETING -> DocsAndMarketingScreen(viewModel)
                        MainTab.PERFORMANCE -> PerformanceScreen(viewModel)
                    }
                }
            }
        }
    }

    // Render overall dialog and modal panels
    if (showRoleDialog) {
        // Picking a role calls switchRole, but this lambda does not clear showRoleDialog. The
        // dialog leaves composition only when its onDismiss runs and resets the local flag.
        RoleSwitcherDialog(
            currentRole = currentRole,
            onSelectRole = { viewModel.switchRole(it) },
            onDismiss = { showRoleDialog = false }
        )
    }

    // Unlike the role dialog, the sheet's visibility lives in the view model. Opening it goes
    // through the bell click and closing it through toggleNotifications(false), so both paths
    // change the same flow.
    if (showNotifications) {
        NotificationSheet(
            alerts = alerts,
            fcmToken = fcmToken,
            onDismiss = { viewModel.toggleNotifications(false) },
            onMarkAllRead = { viewModel.markAllAlertsRead() },
            onSimulatePriceDrop = { viewModel.simulatePriceDrop() },
            onSimulateNewLead = { viewModel.simulateNewLeadInquiry(context) },
            onSimulateClosingAlert = { viewModel.simulateClosingDeadline(context) },
            onAlertClick = { alert ->
                viewModel.toggleNotifications(false)
                viewModel.markAlertAsRead(alert.id)
                // Navigate to the module matching the alert type
                when (alert.alertType) {
                    // Before this switch the sheet is closed and the alert is marked read by its
                    // id, so the badge count drops on the next recomposition. Each alert type then
                    // picks a tab: PRICE_DROP goes to MLS, NEW_LEAD to CRM, MARKET_TREND to
                    // performance, and both CLOSING_MILESTONE and OFFER_UPDATE go to the docs tab.
                    AlertType.NEW_LEAD -> viewModel.selectTab(MainTab.CRM)
                    AlertType.CLOSING_MILESTONE -> viewModel.selectTab(MainTab.DOCS_MARKETING)
                    AlertType.PRICE_DROP -> viewModel.selectTab(MainTab.MLS)
                    AlertType.OFFER_UPDATE -> viewModel.selectTab(MainTab.DOCS_MARKETING)
                    AlertType.MARKET_TREND -> viewModel.selectTab(MainTab.PERFORMANCE)
                }
            }
        )
    }

    // Document scanner overlay
    val showScanner by viewModel.showDocumentScanner.collectAsStateWithLifecycle()
    // The visibility flag is always collected, but the mode and the listings are collected only
    // inside this branch. Their collection starts when the overlay enters composition and stops
    // when it leaves.
    if (showScanner) {
        val scannerMode by viewModel.scannerInitialMode.collectAsStateWithLifecycle()
        val mlsListings by viewModel.mlsListings.collectAsStateWithLifecycle()
        // Every callback is forwarded unchanged to the view model. The seven scanned-document
        // fields pass through in the same order, and dismissing sets the visibility flag to false,
        // which removes the overlay on the next recomposition.
        DocumentScannerScreen(
            initialMode = scannerMode,
            mlsListings = mlsListings,
            onDismiss = { viewModel.setShowDocumentScanner(false) },
            onDocumentScanned = { docType, buyerName, propertyAddress, purchasePrice, earnestMoney, closingDays, summary ->
                viewModel.onPhysicalDocumentScanned(docType, buyerName, propertyAddress, purchasePrice, earnestMoney, closingDays, summary)
            },
            onListingDetected = { listing ->
                viewModel.onListingDetectedFromQr(listing)
            },
            onRunValuationFromQr = { listing ->
                viewModel.onRunValuationFromQr(listing)
            }
        )
    }
}
