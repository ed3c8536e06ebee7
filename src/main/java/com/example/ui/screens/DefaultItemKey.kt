package com.example.ui.screens

// Default key for list items: no key for any item.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item means no item gets an explicit key.
     */
    override fun invoke(item: Any?) = null
}
