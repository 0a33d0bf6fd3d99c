/*
 * Turns a list index into the key of the item there.
 */
package com.example.ui.screens

internal class GarduListKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
