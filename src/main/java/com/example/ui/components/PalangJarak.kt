package com.example.ui.components

/** Palang yang meneruskan [aksi] ke [minta]; [minta] yang memutuskan kapan aksi itu dijalankan. */
class PalangJarak(private val minta: ((() -> Unit) -> Unit)) {
    /**
     * The action may run immediately, later, or never, depending only on minta.
     */
    fun buka(aksi: () -> Unit) = minta(aksi)
}
