/*
 * An index-based key adapter: invoke returns key applied to items[index].
 */
package com.example.ui.screens

class ItemKeyLambdaAlt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
