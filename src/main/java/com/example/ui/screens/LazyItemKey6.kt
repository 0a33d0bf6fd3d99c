package com.example.ui.screens

class LazyItemKey6(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Key of the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
