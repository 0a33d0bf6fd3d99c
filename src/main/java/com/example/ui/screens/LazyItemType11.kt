package com.example.ui.screens

class LazyItemType11(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Content type of the item at index p1, which may be null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
