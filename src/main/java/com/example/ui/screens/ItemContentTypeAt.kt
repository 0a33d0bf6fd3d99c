package com.example.ui.screens

/** Memetakan indeks LazyColumn ke content type item lewat fungsi contentType. */
class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val list: List<T>) : (Int) -> Any? {
    /**
     * Index must be within list bounds; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(list[index])
}
