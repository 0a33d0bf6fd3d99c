/*
 * Maps a list index to its element's key; out-of-range indexes throw.
 */
package com.example.ui.screens

class ItemKeyAtSecond<T>(private val key: (T) -> Any, private val list: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(list[index])
}
