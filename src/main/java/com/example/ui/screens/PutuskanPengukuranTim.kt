/*
 * Sends one measurement's decision with a note: "ditolak" when menolak is true, otherwise
 * "divalidasi". The repository result always goes to selesai. Only a null result counts as
 * success, which shows a short toast and then calls onKembali.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.data.GarduRepository
import com.example.data.api.EmsPengukuranDetail

internal suspend fun putuskanPengukuranTim(
    d: EmsPengukuranDetail,
    menolak: Boolean,
    catatan: String,
    selesai: (String?) -> Unit,
    context: Context,
    onKembali: () -> Unit,
) {
    val err = GarduRepository.putuskanPengukuran(
        d.id, if (menolak) "ditolak" else "divalidasi", catatan
    )
    selesai(err)
    if (err == null) {
        Toast.makeText(
            context, if (menolak) "Ditolak. Petugas diberi tahu." else "Diterima.",
            Toast.LENGTH_SHORT
        ).show()
        onKembali()
    }
}
