/*
 * Returns null for every item, whatever the argument, null included.
 */
package com.example.ui.screens

object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
