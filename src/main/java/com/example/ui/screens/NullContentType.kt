/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
