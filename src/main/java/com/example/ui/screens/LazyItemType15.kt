package com.example.ui.screens

class LazyItemType15(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Content type of the item at index, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
