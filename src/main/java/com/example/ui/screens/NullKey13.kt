/*
 * Key function mapping any item to null, regardless of value.
 */
package com.example.ui.screens

object NullKey13 : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
