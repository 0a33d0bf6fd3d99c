/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.ui.screens

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
