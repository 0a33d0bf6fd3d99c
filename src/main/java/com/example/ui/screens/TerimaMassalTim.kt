/*
 * Submits every candidate's id for bulk acceptance with an empty note. Once the call returns, it
 * clears both the busy and confirmation flags, whatever the result, then shows a long toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.GarduRepository
import com.example.data.api.EmsPengukuranSaya

internal suspend fun terimaMassalTim(
    calonMassal: List<EmsPengukuranSaya>,
    context: Context,
    sibukMassal: MutableState<Boolean>,
    konfirmasiMassal: MutableState<Boolean>,
) {
    val hasil = GarduRepository.terimaMassal(calonMassal.map { it.id }, "")
    sibukMassal.value = false
    konfirmasiMassal.value = false
    // The message falls back in order: the server counts from data, then pesan, then "Gagal.".
    Toast.makeText(
        context,
        hasil.data?.let {
            "${it.divalidasi} diterima, ${it.dilewati} dilewati server."
        } ?: hasil.pesan ?: "Gagal.",
        Toast.LENGTH_LONG
    ).show()
}
