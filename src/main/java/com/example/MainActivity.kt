package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.data.FcmTokenManager
import com.example.data.RealEstateRepository
import com.example.data.local.FirestoreLocalConfig
import com.example.ui.EstateAiApp
import com.example.ui.EstateViewModel
import com.example.ui.MainTab
import com.example.ui.theme.MyApplicationTheme
import com.google.firebase.firestore.FirebaseFirestore

class MainActivity : ComponentActivity() {
    /**
     * This is created lazily on first access, so the deep-link handling before setContent already
     * selects the tab in the instance the UI later observes.
     */
    private val viewModel: EstateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialize the local database
        RealEstateRepository.initializeLocalDatabase(applicationContext)
        
        // Initialize the FCM token manager
        FcmTokenManager.initialize(applicationContext)

        // Firestore's local cache settings must be applied before any other use of Firestore
        FirestoreLocalConfig.configureLocalCache(FirebaseFirestore.getInstance())
        
        // Process deep link action when launching from closed state, not again when recreated
        if (savedInstanceState == null) handleDeepLink(intent)

        setContent {
            MyApplicationTheme {
                EstateAiApp(viewModel = viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle incoming deep link when app is already running
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // A tapped push notification names its tab in NAVIGATE_TO_TAB (set by FcmTokenManager).
        when (intent?.getStringExtra("NAVIGATE_TO_TAB")) {
            "CRM" -> viewModel.selectTab(MainTab.CRM)
            "DOCS" -> viewModel.selectTab(MainTab.DOCS_MARKETING)
            "PERFORMANCE" -> viewModel.selectTab(MainTab.PERFORMANCE)
        }
        // Intents without a data URI, such as a normal launcher start, are ignored.
        val uri = intent?.data ?: return
        // Accept only the app's own link host or URI scheme
        if (uri.host == "deeplinks.example" || uri.scheme == "realtorhelper") {
            // Lowercasing makes keyword matching case-insensitive. A missing path becomes empty,
            // which matches no branch.
            val path = uri.path?.lowercase() ?: ""
            // The first matching branch wins, so a path naming several sections, such as
            // "/crm/mortgage", opens CRM. Substring matching also accepts longer words containing
            // a keyword. A path matching none leaves the current tab unchanged.
            when {
                path.contains("crm") || path.contains("leads") -> {
                    viewModel.selectTab(MainTab.CRM)
                }
                path.contains("mls") || path.contains("listings") -> {
                    viewModel.selectTab(MainTab.MLS)
                }
                path.contains("campaign") || path.contains("docs") || path.contains("marketing") -> {
                    viewModel.selectTab(MainTab.DOCS_MARKETING)
                }
                path.contains("mortgage") || path.contains("calculator") -> {
                    viewModel.selectTab(MainTab.MORTGAGE)
                }
                path.contains("performance") || path.contains("analytics") -> {
                    viewModel.selectTab(MainTab.PERFORMANCE)
                }
                path.contains("valuation") || path.contains("estimate") -> {
                    viewModel.selectTab(MainTab.VALUATION)
                }
            }
        }
    }
}
