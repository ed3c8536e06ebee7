/*
 * Drives MainActivity under Robolectric and checks the app shell: tab selection and back
 * navigation, deep links and notification extras that pick a tab, the share chooser, and how
 * incoming push payloads become alerts, leads and notifications. Intents reach the running
 * activity through deliver, which waits for idle before the tags are checked. The assertions read
 * RealEstateRepository and FcmTokenManager state directly, so they cover both the screen and the
 * data those singletons hold.
 */
package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.EstateFirebaseMessagingService
import com.example.data.FcmTokenManager
import com.example.data.RealEstateRepository
import com.example.model.AlertType
import com.example.ui.EstateViewModel
import com.example.ui.MainTab
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each access asks the activity's ViewModelProvider again and gets the same
     * EstateViewModel instance the screen uses.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[EstateViewModel::class.java]

    /**
     * Simulates a second launch of the already running activity, which is the path a deep link or
     * notification tap takes.
     */
    private fun deliver(intent: Intent) {
        // onNewIntent has to run on the main thread, so it is wrapped in runOnUiThread.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        // Lets the resulting recomposition finish before any tab tag is asserted.
        rule.waitForIdle()
    }

    @Test
    fun tabsOpenTheirScreensAndBackReturnsToValuation() {
        rule.onNodeWithTag("nav_tab_valuation").assertIsSelected()
        rule.onNodeWithTag("nav_tab_performance").performClick()
        rule.onNodeWithTag("nav_tab_performance").assertIsSelected()
        // Back from a non-default tab returns to valuation rather than closing the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("nav_tab_valuation").assertIsSelected()
    }

    @Test
    fun deepLinksSelectTheirTabs() {
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("realtorhelper://open/crm")))
        rule.onNodeWithTag("nav_tab_crm").assertIsSelected()
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplinks.example/mortgage")))
        rule.onNodeWithTag("nav_tab_mortgage").assertIsSelected()
        // A link on an unrecognised host is ignored, so the tab stays on mortgage from the
        // previous link.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/crm")))
        rule.onNodeWithTag("nav_tab_mortgage").assertIsSelected()
        // Resolves the custom-scheme link against the manifest. single() also fails if more than
        // one activity claims it.
        val resolved = rule.activity.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("realtorhelper://open/mls")), 0
        )
        assertEquals(MainActivity::class.java.name, resolved.single().activityInfo.name)
    }

    @Test
    fun notificationTapOpensTheTabItNames() {
        // Each NAVIGATE_TO_TAB value is paired with the tag of the tab it should select.
        for ((extra, tab) in listOf("CRM" to "nav_tab_crm", "DOCS" to "nav_tab_docs", "PERFORMANCE" to "nav_tab_performance")) {
            deliver(Intent(rule.activity, MainActivity::class.java).putExtra("NAVIGATE_TO_TAB", extra))
            rule.onNodeWithTag(tab).assertIsSelected()
        }
    }

    @Test
    fun shareButtonSendsTheShareMessage() {
        rule.onNodeWithTag("top_bar_share_app_btn").performClick()
        // nextStartedActivity removes and returns the next intent the activity started, here the
        // chooser.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(rule.activity.getString(R.string.share_app_message), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pushedLeadInquiryAddsALeadAlertAndNotificationThatOpensCrm() {
        // POST_NOTIFICATIONS is a runtime permission on newer APIs. Without the grant the
        // notification checked below might not be posted.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(EstateFirebaseMessagingService::class.java)
        val message = RemoteMessage.Builder("agent@fcm.example")
            .addData("alert_type", "NEW_LEAD_INQUIRY").addData("lead_name", "Pushy Prospect")
            .addData("budget_max", "1000000").addData("title", "Inbound").build()
        service.onMessageReceived(message)
        val lead = RealEstateRepository.leads.value.first { it.fullName == "Pushy Prospect" }
        // Expects 850,000 as the minimum budget from a pushed budget_max of 1,000,000.
        assertEquals(850_000.0, lead.budgetMin, 0.01)
        assertEquals("Inbound", RealEstateRepository.alerts.value.first().title)
        val manager = rule.activity.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.first()
        // savedIntent is the intent inside the notification's content PendingIntent, which is what
        // a tap would deliver.
        val tapped = shadowOf(posted.contentIntent).savedIntent
        assertEquals("CRM", tapped.getStringExtra("NAVIGATE_TO_TAB"))
        service.onNewToken("token-from-push")
        assertEquals("token-from-push", FcmTokenManager.fcmToken.value)
        rule.runOnUiThread { viewModel.selectTab(MainTab.VALUATION) }
    }

    @Test
    fun payloadRoutingRules() {
        val before = RealEstateRepository.leads.value.size
        // type ESCROW with alert_type OTHER maps to no specific kind, so it gets MARKET_TREND plus
        // the default title and description.
        val typed = FcmTokenManager.processIncomingFcmPayload(mapOf("type" to "ESCROW", "alert_type" to "OTHER"), null, null, null)
        assertEquals(AlertType.MARKET_TREND, typed.alertType)
        assertEquals("Real Estate Alert", typed.title)
        assertEquals("New notification received.", typed.description)
        val closing = FcmTokenManager.processIncomingFcmPayload(mapOf("type" to "CLOSING_DEADLINE", "message" to "Wire due"), null, null, null)
        assertEquals(AlertType.CLOSING_MILESTONE, closing.alertType)
        assertEquals("Upcoming Closing Deadline", closing.title)
        // startsWith lets the description carry text after the pushed message.
        assertTrue(closing.description.startsWith("Wire due"))
        assertFalse(closing.isRead)
        assertEquals(before, RealEstateRepository.leads.value.size)
        // The explicit title argument wins over the title in the data map. A payload with no type
        // becomes NEW_LEAD and adds exactly one lead.
        val lead = FcmTokenManager.processIncomingFcmPayload(mapOf("title" to "From data"), "Explicit", "Body", null)
        assertEquals(AlertType.NEW_LEAD, lead.alertType)
        assertEquals("Explicit", lead.title)
        assertFalse(lead.isRead)
        assertEquals(before + 1, RealEstateRepository.leads.value.size)
    }

    @Test
    fun firestoreLocalCacheIsUnlimitedAndPersistent() {
        val firestore = FirebaseFirestore.getInstance()
        // The cast throws if Firestore was configured with a non-persistent cache, which fails the
        // test before the size is compared.
        val cache = firestore.firestoreSettings.cacheSettings as PersistentCacheSettings
        assertEquals(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED, cache.sizeBytes)
    }
}
