package com.example.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Status sambungan ke EMS.
 *
 * "Tersambung" = ada jaringan DAN EMS menjawab. Jaringan awalnya dianggap ada, EMS
 * dianggap belum menjawab.
 */
object StatusEms {
    /**
     * Starts true so the first EMS reply alone can set connected.
     */
    private val adaJaringan = MutableStateFlow(true)
    private val emsMenjawab = MutableStateFlow(false)
    private val _tersambung = MutableStateFlow(false)

    val tersambung: StateFlow<Boolean> = _tersambung.asStateFlow()

    /** Saat jaringan berubah: bila hilang, EMS dianggap tak terjangkau juga. */
    fun jaringan(ada: Boolean) {
        adaJaringan.value = ada
        if (!ada) {
            // Losing the network also drops the EMS reply, so reconnecting stays false until the
            // EMS answers again.
            emsMenjawab.value = false
        }
        hitung()
    }

    /** EMS menjawab — artinya jaringan juga ada. */
    fun menjawab() {
        // A reply proves the network is up, even if no network event came first.
        adaJaringan.value = true
        emsMenjawab.value = true
        hitung()
    }

    /** Saat EMS tak terjangkau. */
    fun takTerjangkau() {
        emsMenjawab.value = false
        hitung()
    }

    /** Lupakan jawaban EMS sebelumnya. */
    fun lupakan() {
        emsMenjawab.value = false
        hitung()
    }

    /**
     * Every mutator ends here so the public flow always equals the conjunction.
     */
    private fun hitung() {
        _tersambung.value = adaJaringan.value && emsMenjawab.value
    }
}
