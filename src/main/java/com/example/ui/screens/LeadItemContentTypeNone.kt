package com.example.ui.screens

/** Default content type for lead items: none. */
internal object LeadItemContentTypeNone : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same, untyped content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
