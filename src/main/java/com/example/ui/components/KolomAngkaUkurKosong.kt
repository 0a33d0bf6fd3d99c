package com.example.ui.components

/** Lambda kosong untuk kolom angka ukur: selalu mengembalikan null. */
internal object KolomAngkaUkurKosong : () -> Nothing? {
    /**
     * Nothing? has only null, so this object can stand in wherever a nullable lambda is expected.
     */
    override fun invoke(): Nothing? = null
}
