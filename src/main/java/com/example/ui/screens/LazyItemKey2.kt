/*
 * Returns the key function's result for the item at an index.
 */
package com.example.ui.screens

class LazyItemKey2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
