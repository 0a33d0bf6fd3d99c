/*
 * Maps a list index to its element's content type; out-of-range indexes throw.
 */
package com.example.ui.screens

class ItemContentTypeAtSecond<T>(private val contentType: (T) -> Any?, private val list: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(list[index])
}
