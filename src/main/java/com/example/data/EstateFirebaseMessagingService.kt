/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to FcmTokenManager. New
 * registration tokens go to updateToken, and incoming messages go to processIncomingFcmPayload
 * together with the application context.
 */
package com.example.data

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EstateFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called by the messaging library when a registration token is issued or replaced. The token
     * itself is not logged.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "New Firebase Cloud Messaging registration token generated")
        FcmTokenManager.updateToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.i(TAG, "FCM message received from: ${remoteMessage.from}")

        // title and body are null for data-only messages, which carry their content only in the
        // data map.
        val dataPayload = remoteMessage.data
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body

        Log.d(TAG, "FCM payload data: $dataPayload, title: $title, body: $body")

        // Hand the payload to FcmTokenManager
        FcmTokenManager.processIncomingFcmPayload(
            data = dataPayload,
            title = title,
            body = body,
            context = applicationContext
        )
    }

    companion object {
        private const val TAG = "EstateFCMService"
    }
}
