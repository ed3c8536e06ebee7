/*
 * Switches a Firestore instance to a persistent local cache with no size limit, so documents
 * already read stay available offline. It has to run before the instance is used for anything
 * else.
 */
package com.example.data.local

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings

/**
 * Firestore Local Persistence Initializer.
 * Enables Firestore offline persistence with an unlimited persistent cache.
 */
object FirestoreLocalConfig {
    fun configureLocalCache(firestore: FirebaseFirestore) {
        try {
            val settings = FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(
                    PersistentCacheSettings.newBuilder()
                        .setSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                        .build()
                )
                .build()
            firestore.firestoreSettings = settings
        } catch (e: Exception) {
            // If the settings are rejected, for example because the instance was already used, the
            // method only logs a warning and the existing cache settings remain in force.
            Log.w("FirestoreLocalConfig", "Could not apply local cache settings: ${e.message}")
        }
    }
}
