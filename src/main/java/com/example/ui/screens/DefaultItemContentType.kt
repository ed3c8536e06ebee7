package com.example.ui.screens

// Default content type for list items: none for any item.
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives every item the same, untyped content type.
     */
    override fun invoke(item: Any?) = null
}
