package com.example.ui.screens

import com.example.model.Lead

/** Maps a list index to the content type of the lead at that position. */
internal class LeadItemContentType(
    private val contentType: (item: Lead) -> Any?,
    private val items: List<Lead>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
