/*
 * Holds one received push message; id and timestamp default to a fresh random UUID and the
 * creation time.
 */
package com.example.data

import java.util.UUID

data class FcmAlertPayload(
    val id: String = UUID.randomUUID().toString(),
    val alertType: String,
    val title: String,
    val body: String,
    val data: Map<String, String>,
    val timestamp: Long = System.currentTimeMillis()
)
