/*
 * Adapts a per-photo content-type function into an index lookup over a fixed photo list.
 */
package com.example.ui.screens

import com.example.data.api.EmsFotoGardu

internal class FotoGarduContentTypeAt(
    private val contentType: (EmsFotoGardu) -> Any?,
    private val items: List<EmsFotoGardu>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
