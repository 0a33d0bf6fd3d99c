/*
 * Maps a list index to the key function's result for that photo.
 */
package com.example.ui.screens

import com.example.data.api.EmsFotoGardu

internal class FotoGarduKeyAt(
    private val key: (EmsFotoGardu) -> Any,
    private val items: List<EmsFotoGardu>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
