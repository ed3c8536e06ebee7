/*
 * Fixed set of note categories, each with a display label that differs from its constant name.
 */
package com.example.model

enum class NoteType(val label: String) {
    MEETING_SUMMARY("Meeting Summary"),
    PROPERTY_TOUR("Property Tour"),
    OFFER_STRATEGY("Offer Strategy"),
    PHONE_CALL("Call Log"),
    FOLLOW_UP("Follow-Up Task"),
    GENERAL("General Note")
}
