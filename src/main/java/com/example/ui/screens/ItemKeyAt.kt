package com.example.ui.screens

/** Memetakan indeks LazyColumn ke kunci item lewat fungsi key. */
class ItemKeyAt<T>(private val key: (T) -> Any, private val list: List<T>) : (Int) -> Any {
    /**
     * Index must be within list bounds, or list access throws.
     */
    override fun invoke(index: Int): Any = key(list[index])
}
