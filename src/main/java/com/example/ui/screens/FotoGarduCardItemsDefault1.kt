package com.example.ui.screens

/**
 * Always returns null, so every item gets the same null content type.
 */
internal object FotoGarduCardItemsDefault1 : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
