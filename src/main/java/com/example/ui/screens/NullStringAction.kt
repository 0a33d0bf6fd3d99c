/*
 * A private String callback that discards its argument and always returns null.
 */
package com.example.ui.screens

private object NullStringAction : (String) -> Nothing? {
    override fun invoke(value: String): Nothing? {
        return null
    }
}
