package com.example.ui.components

/** Lambda kosong untuk tombol baca angka: selalu mengembalikan null. */
internal object TombolBacaAngkaKosong : () -> Nothing? {
    /**
     * Nothing? has only null, so this object can stand in wherever a nullable lambda is expected.
     */
    override fun invoke(): Nothing? = null
}
