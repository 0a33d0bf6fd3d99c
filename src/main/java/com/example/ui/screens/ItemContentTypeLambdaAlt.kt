/*
 * A per-index content-type adapter: invoke applies contentType to items[index].
 */
package com.example.ui.screens

class ItemContentTypeLambdaAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
