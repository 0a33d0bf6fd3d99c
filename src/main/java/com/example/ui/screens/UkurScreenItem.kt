/*
 * Renders one rejected measurement row for a lazy list, looked up by index: it builds the caption
 * from the measurement date and the optional validator name, then passes a remembered retake
 * callback to BarisAksi.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.api.EmsPengukuranSaya
import com.example.ui.theme.errorRed

// Konten satu baris daftar pengukuran yang ditolak, dengan aksi "Ukur ulang".
internal class UkurScreenItem(
    private val items: List<EmsPengukuranSaya>,
    private val onUkurGardu: (EmsPengukuranSaya) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val saya = items[i]
        val keterangan = buildString {
            append("Diukur ${tanggalIso(saya.measured_at)} · ditolak")
            saya.validated_by_name?.let { append(" oleh $it") }
        }
        // Keyed on the measurement and the callback, so the lambda given to BarisAksi keeps the
        // same identity across recompositions until either one changes.
        val onUkurUlang = remember(saya, onUkurGardu) { { onUkurGardu(saya) } }
        BarisAksi(
            saya.transformer_code ?: "",
            keterangan,
            "Ukur ulang",
            errorRed,
            "ulang_${saya.transformer_code}",
            saya.validation_note,
            onUkurUlang
        )
    }
}
