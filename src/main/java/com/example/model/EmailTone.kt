/*
 * Names four email tones, each paired with a readable title.
 */
package com.example.model

enum class EmailTone(val title: String) {
    PROFESSIONAL("Executive & Professional"),
    WARM("Warm & Consultative"),
    URGENT("Action-Oriented & Urgent"),
    ANALYTICAL("Data-Driven & Analytical")
}
