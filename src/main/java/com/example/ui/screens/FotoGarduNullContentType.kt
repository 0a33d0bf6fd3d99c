package com.example.ui.screens

/**
 * Always returns null, so every item gets the same null content type.
 */
internal object FotoGarduNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
