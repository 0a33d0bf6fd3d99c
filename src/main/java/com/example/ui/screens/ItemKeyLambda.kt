/*
 * Turns a per-item key function into a per-index one over items.
 */
package com.example.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
