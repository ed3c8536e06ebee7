/*
 * Keeps the device's push token and turns incoming push data into CRM records and tray
 * notifications. initialize registers the two notification channels and then starts an
 * asynchronous token fetch, which either stores the real token or, on failure, a random device id.
 * processIncomingFcmPayload resolves type, title and body through fallback chains, prepends the
 * payload to recentFcmEvents, writes a lead and/or an alert into RealEstateRepository, and posts a
 * notification when a Context is supplied. The two simulate methods build sample data maps and
 * send them through that same path, so their results look like real pushes.
 */
package com.example.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.model.AgentAlert
import com.example.model.AlertType
import com.example.model.Lead
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FcmTokenManager {
    private const val TAG = "EstateAI_FCM"
    /**
     * Both ids must match the channels created in createNotificationChannels; on Android 8+ a
     * notification posted to an unregistered channel is not shown.
     */
    const val CHANNEL_ID_LEADS = "channel_lead_inquiries"
    const val CHANNEL_ID_CLOSING = "channel_closing_deadlines"

    // Token state flow
    private val _fcmToken = MutableStateFlow("fcm_token_pending_registration")
    /**
     * The initial value is a sentinel that retrieveCurrentToken compares against to decide whether
     * a fallback id may overwrite the token.
     */
    val fcmToken: StateFlow<String> = _fcmToken.asStateFlow()

    // Recently received FCM payloads
    private val _recentFcmEvents = MutableStateFlow<List<FcmAlertPayload>>(emptyList())
    /**
     * Newest payload first, capped at 21 entries by processIncomingFcmPayload.
     */
    val recentFcmEvents: StateFlow<List<FcmAlertPayload>> = _recentFcmEvents.asStateFlow()

    private val _isTokenCopied = MutableStateFlow(false)
    val isTokenCopied: StateFlow<Boolean> = _isTokenCopied.asStateFlow()

    /**
     * Initialize FCM and register notification channels.
     */
    fun initialize(context: Context) {
        // The token fetch only completes later, so fcmToken may still hold the sentinel when this
        // returns.
        createNotificationChannels(context)
        retrieveCurrentToken(context)
    }

    /**
     * Retrieves the current FCM token, falling back to a generated device token if unavailable.
     */
    fun retrieveCurrentToken(context: Context? = null) {
        // FirebaseMessaging.getInstance throws when no FirebaseApp exists; the outer catch turns
        // that into a locally generated token instead of a crash.
        try {
            // Initialize FirebaseApp manually when no app is registered yet
            if (context != null) {
                val apps = FirebaseApp.getApps(context)
                // Only runs when no app is registered, so an app created elsewhere is kept;
                // initialization errors are only logged and the getInstance call below still runs.
                if (apps.isEmpty()) {
                    try {
                        val options = FirebaseOptions.Builder()
                            .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                            .setApiKey("YOUR_FIREBASE_API_KEY")
                            .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                            .build()
                        FirebaseApp.initializeApp(context, options)
                    } catch (e: Throwable) {
                        Log.w(TAG, "FirebaseApp initialization note: ${e.message}")
                    }
                }
            }

            // The listener runs asynchronously after this method returns; callers should observe
            // fcmToken rather than read it right away.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    val token = task.result
                    _fcmToken.value = token
                    Log.i(TAG, "Firebase Cloud Messaging Token: $token")
                } else {
                    Log.w(TAG, "FCM Token retrieval failed: ${task.exception?.message}")
                    // A failed fetch replaces only the sentinel or a blank value, so a token
                    // obtained earlier survives. The id takes the first 16 UUID characters,
                    // hyphens included, e.g. 8 hex, dash, 4 hex, dash, 2 hex.
                    if (_fcmToken.value == "fcm_token_pending_registration" || _fcmToken.value.isNullOrBlank()) {
                        _fcmToken.value = "fcm_agent_device_${UUID.randomUUID().toString().take(16)}"
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "FirebaseMessaging not initialized yet: ${e.message}")
            // Same overwrite rule as the async failure path; the "_mock_" prefix and 12 characters
            // set this synchronous-failure id apart from that one.
            if (_fcmToken.value == "fcm_token_pending_registration" || _fcmToken.value.isNullOrBlank()) {
                _fcmToken.value = "fcm_agent_device_mock_${UUID.randomUUID().toString().take(12)}"
            }
        }
    }

    /**
     * Manually update the stored token.
     */
    fun updateToken(token: String) {
        // Overwrites unconditionally, replacing any fallback id or earlier token without checks.
        _fcmToken.value = token
        Log.i(TAG, "New FCM Token received: $token")
    }

    /**
     * Setup Android Notification Channels (mandatory Android 8.0/Oreo+).
     */
    fun createNotificationChannels(context: Context) {
        // Below API 26 channels do not exist and nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // Importance, vibration and badge settings take effect only when the channel is first
            // created; later calls with the same id do not change them.
            val leadChannel = NotificationChannel(
                CHANNEL_ID_LEADS,
                "New Lead Inquiries",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Instant alerts for inbound buyer and seller leads from Zillow, Realtor, and Yard Signs"
                enableVibration(true)
                setShowBadge(true)
            }

            val closingChannel = NotificationChannel(
                CHANNEL_ID_CLOSING,
                "Closing & Escrow Deadlines",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Critical time-sensitive alerts for earnest money, inspection, and escrow closing dates"
                enableVibration(true)
                setShowBadge(true)
            }

            notificationManager.createNotificationChannel(leadChannel)
            notificationManager.createNotificationChannel(closingChannel)
        }
    }

    /**
     * Processes incoming Firebase Cloud Messaging payload and constructs an AgentAlert.
     */
    fun processIncomingFcmPayload(
        data: Map<String, String>,
        title: String?,
        body: String?,
        context: Context?
    ): AgentAlert {
        // Lookup order is "alert_type", then "type", then a lead default; values are matched
        // case-sensitively in the when below, and anything unmatched ends in the else branch.
        val alertTypeStr = data["alert_type"] ?: data["type"] ?: "NEW_LEAD_INQUIRY"
        // The default title follows only the resolved type string, so type "LEAD" with no title
        // gets "Real Estate Alert" even though it takes the lead branch.
        val finalTitle = title ?: data["title"] ?: when (alertTypeStr) {
            "NEW_LEAD_INQUIRY" -> "New Inbound Lead Inquiry"
            "CLOSING_DEADLINE" -> "Upcoming Closing Deadline"
            else -> "Real Estate Alert"
        }
        // Body comes from the argument, then "body", then "message", then a fixed sentence.
        val finalBody = body ?: data["body"] ?: data["message"] ?: "New notification received."

        val payload = FcmAlertPayload(
            alertType = alertTypeStr,
            title = finalTitle,
            body = finalBody,
            data = data
        )
        
        // Keeps the newest plus the previous 20: with 21 stored, adding one keeps the new item and
        // the first 20, dropping the oldest.
        _recentFcmEvents.value = listOf(payload) + _recentFcmEvents.value.take(20)

        // Register payload into local RealEstateRepository state
        val repo = RealEstateRepository
        
        return when (alertTypeStr) {
            "NEW_LEAD_INQUIRY", "LEAD" -> {
                val leadName = data["lead_name"] ?: "Elena Rostova"
                val leadEmail = data["email"] ?: "elena.rostova@techcorp.example"
                val leadPhone = data["phone"] ?: "(206) 555-8194"
                val address = data["property_address"] ?: "10442 SE 18th St, Bellevue"
                // A missing or non-numeric "budget_max" falls back to the default; budgetMin is
                // 85% of it, e.g. 3200000 gives 2720000.
                val budget = data["budget_max"]?.toDoubleOrNull() ?: 2800000.0
                
                val leadId = "LEAD-FCM-${UUID.randomUUID().toString().take(8)}"
                // Stage, temperature and pre-approval fields are fixed values, not read from data.
                // targetNeighborhood is the text after the first ", " ("A, B" gives "B"); with no
                // ", " substringAfter returns the whole address.
                val newLead = Lead(
                    id = leadId,
                    fullName = leadName,
                    email = leadEmail,
                    phone = leadPhone,
                    stage = LeadStage.CONTACTED,
                    temperature = LeadTemperature.HOT,
                    budgetMin = budget * 0.85,
                    budgetMax = budget,
                    targetNeighborhood = address.substringAfter(", ").ifBlank { "Bellevue" },
                    preApproved = true,
                    preApprovalLender = "JPMorgan Chase",
                    preApprovalAmount = budget,
                    assignedAgent = "Marcus Vance",
                    notes = "Inbound lead inquiry via FCM push: $finalBody"
                )
                // The lead is stored before the alert so linkedId points at a lead already in the
                // repository.
                repo.addLead(newLead)
                
                // linkedId holds the new lead's id, and the description appends the property
                // address to the body.
                val newAlert = AgentAlert(
                    id = UUID.randomUUID().toString(),
                    title = finalTitle,
                    description = "$finalBody • Target Property: $address",
                    alertType = AlertType.NEW_LEAD,
                    linkedId = leadId,
                    isRead = false
                )
                repo.addAlert(newAlert)
                
                if (context != null) {
                    // The fixed id 1001 means a newer lead notification replaces one still
                    // showing; the same id is the PendingIntent request code, and "CRM" is the tab
                    // extra.
                    sendSystemNotification(context, CHANNEL_ID_LEADS, 1001, finalTitle, finalBody, "CRM")
                }
                newAlert
            }
            "CLOSING_DEADLINE", "DEADLINE", "ESCROW" -> {
                // For deadlines linkedId holds the property address, not a lead id.
                val address = data["property_address"] ?: "1208 Lake Washington Blvd"
                // Milestone and hours stay raw strings; "24" renders as "(24 hrs remaining)"
                // without being parsed.
                val milestone = data["milestone"] ?: "Earnest Money Deposit (EMD)"
                val hoursRemaining = data["deadline_hours"] ?: "24"
                
                val newAlert = AgentAlert(
                    id = UUID.randomUUID().toString(),
                    title = finalTitle,
                    description = "$finalBody • Escrow Action: $milestone ($hoursRemaining hrs remaining)",
                    alertType = AlertType.CLOSING_MILESTONE,
                    linkedId = address,
                    isRead = false
                )
                repo.addAlert(newAlert)
                
                if (context != null) {
                    // Id 2002 on the closing channel, so deadline notifications replace each other
                    // but not lead ones.
                    sendSystemNotification(context, CHANNEL_ID_CLOSING, 2002, finalTitle, finalBody, "DOCS")
                }
                newAlert
            }
            else -> {
                // Every unmatched type becomes a MARKET_TREND alert; linkedId is null when
                // "related_id" is absent, and no lead is created.
                val newAlert = AgentAlert(
                    id = UUID.randomUUID().toString(),
                    title = finalTitle,
                    description = finalBody,
                    alertType = AlertType.MARKET_TREND,
                    linkedId = data["related_id"],
                    isRead = false
                )
                repo.addAlert(newAlert)
                if (context != null) {
                    // Shares the lead channel but uses id 3003, so it does not replace a lead
                    // notification.
                    sendSystemNotification(context, CHANNEL_ID_LEADS, 3003, finalTitle, finalBody, "PERFORMANCE")
                }
                newAlert
            }
        }
    }

    /**
     * Displays an actual system tray push notification using NotificationCompat.
     */
    private fun sendSystemNotification(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        body: String,
        targetTab: String
    ) {
        // Check POST_NOTIFICATIONS permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ a denied permission skips only the tray notification; the caller has
            // already stored the alert in the repository.
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted. Skipping system tray popup.")
                return
            }
        }

        // Intent to open MainActivity on the given tab when tapped
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP reuses an
            // existing MainActivity instance and clears activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("NAVIGATE_TO_TAB", targetTab)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same request code;
        // API 31+ requires a mutability flag, here FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle shows the full body when expanded, PRIORITY_HIGH applies on devices without
        // channels, and auto-cancel removes the notification once tapped.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        try {
            // notify can throw, for example a SecurityException; it is only logged so
            // processIncomingFcmPayload still returns its alert.
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to display system notification: ${e.message}")
        }
    }

    /**
     * Generates and triggers a simulated incoming FCM New Lead Inquiry.
     */
    fun simulateNewLeadInquiry(context: Context? = null): AgentAlert {
        val mockLeads = listOf(
            Triple("Harrison & Sophia Sterling", "10442 SE 18th St, Bellevue", "New Zillow inquiry: 'Hi, we are pre-approved and interested in a private tour this Saturday at 11am.'"),
            Triple("Dr. Liam Chen", "1208 Lake Washington Blvd, Seattle", "MLS Yard Sign Rider Scan: Buyer scanned sign QR code requesting full seller disclosure package."),
            Triple("Samantha Wright, VP Tech", "4520 Hunts Point Rd, Medina", "Website Inbound Lead: 'Looking to make an all-cash offer before Monday offer review date.'")
        )
        // One of the three fixed samples is picked uniformly at random on each call.
        val chosen = mockLeads.random()
        // Because a title is passed explicitly, any "title" entry would be ignored; "budget_max"
        // 3200000 yields budgetMax 3200000 and budgetMin 2720000.
        val data = mapOf(
            "alert_type" to "NEW_LEAD_INQUIRY",
            "lead_name" to chosen.first,
            "property_address" to chosen.second,
            "phone" to "(206) 555-0144",
            "email" to "inquiry@clientlead.example",
            "budget_max" to "3200000",
            "message" to chosen.third
        )
        // Taking the real path means simulated leads also reach recentFcmEvents, the repository
        // and the tray.
        return processIncomingFcmPayload(
            data = data,
            title = "New Lead Inquiry: ${chosen.first}",
            body = chosen.third,
            context = context
        )
    }

    /**
     * Generates and triggers a simulated incoming FCM Closing Deadline alert.
     */
    fun simulateClosingDeadline(context: Context? = null): AgentAlert {
        val mockDeadlines = listOf(
            Triple("10442 SE 18th St, Bellevue", "Earnest Money Deposit (EMD)", "Action Required: $75,000 earnest money deposit must be wired to First American Title within 24 hours."),
            Triple("1208 Lake Washington Blvd, Seattle", "Inspection Contingency Removal", "Deadline Notice: Buyer inspection notice response period expires tomorrow at 5:00 PM."),
            Triple("8820 Somerset Hill, Bellevue", "Escrow Closing & Title Recording", "Closing Notice: Final HUD settlement statement approved. Signing scheduled for 2:00 PM today.")
        )
        val chosen = mockDeadlines.random()
        // "deadline_hours" is always "24" here, whichever sample is chosen.
        val data = mapOf(
            "alert_type" to "CLOSING_DEADLINE",
            "property_address" to chosen.first,
            "milestone" to chosen.second,
            "deadline_hours" to "24",
            "message" to chosen.third
        )
        // The title is built from the milestone, and body doubles as "message", so both fallback
        // chains resolve to the same text.
        return processIncomingFcmPayload(
            data = data,
            title = "Closing Alert: ${chosen.second}",
            body = chosen.third,
            context = context
        )
    }
}
