/*
 * Turns a list index into its item's content type via contentType.
 */
package com.example.ui.screens

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
