package com.example.data

import com.example.data.api.EmsPengukuranSaya

/**
 * Logika murni untuk layar Tinjau tim.
 */
internal object TinjauTim {

    /**
     * Ringkasan hasil tinjau untuk satu petugas.
     */
    data class KinerjaPetugas(
        val nama: String,
        val jumlah: Int,
        val diterima: Int,
        val ditolak: Int,
        val belumDiputus: Int,
    )

    /**
     * Mengelompokkan pengukuran per nama petugas (nama kosong menjadi "Tanpa nama"), lalu
     * mengurutkan dari jumlah terbanyak, kemudian menurut nama.
     */
    fun kinerjaPerPetugas(daftar: List<EmsPengukuranSaya>): List<KinerjaPetugas> =
        daftar.groupBy { it.measured_by_name?.takeIf(String::isNotBlank) ?: "Tanpa nama" }
            .map { (nama, item) ->
                val status = item.map(RuangUkur::status)
                // Each item is mapped to its status once, so the three counts below reuse one list
                // instead of recomputing the status per count.
                KinerjaPetugas(
                    nama = nama,
                    jumlah = item.size,
                    diterima = status.count { it == RuangUkur.StatusTinjau.DITERIMA },
                    ditolak = status.count { it == RuangUkur.StatusTinjau.DITOLAK },
                    belumDiputus = status.count {
                        // Waiting and needs-review both count as undecided, so diterima + ditolak
                        // + belumDiputus can be less than jumlah when other statuses exist.
                        it == RuangUkur.StatusTinjau.MENUNGGU ||
                                it == RuangUkur.StatusTinjau.PERLU_TINJAU
                    },
                )
            }
            .sortedWith(compareByDescending<KinerjaPetugas> { it.jumlah }.thenBy { it.nama })

    /**
     * Yang boleh ikut tombol "terima semua valid di halaman ini": antre, tanpa bendera mutu, tanpa
     * bacaan janggal, dan bukan milik sendiri (nama dibandingkan tanpa memedulikan huruf besar).
     */
    fun calonTerimaMassal(antrean: List<EmsPengukuranSaya>, namaSaya: String): List<EmsPengukuranSaya> =
        antrean.filter {
            // A null measured_by_name never equals namaSaya, so unnamed measurements stay
            // eligible; a null bacaan_janggal counts as zero.
            RuangUkur.status(it) == RuangUkur.StatusTinjau.MENUNGGU &&
                it.quality_flags.isNullOrEmpty() &&
                (it.bacaan_janggal ?: 0) == 0 &&
                !it.measured_by_name.equals(namaSaya, ignoreCase = true)
        }

    /** Label foto yang mudah dibaca untuk ruang tinjau, disusun dari kode slot mentah. */
    fun labelSlot(slot: String?): String {
        // Also ends the recursion when a "j" prefix leaves nothing usable after the underscore.
        if (slot.isNullOrBlank()) return "Foto gardu"
        """^j(\d+)_(.+)$""".toRegex().matchEntire(slot)?.let { hasil ->
            val jurusan = hasil.groupValues[1].toInt() + 1
            // The slot number is zero-based, so "j0_v1" becomes "Jurusan 1 · Tegangan 1"; the rest
            // is labelled recursively.
            return "Jurusan $jurusan · ${labelSlot(hasil.groupValues[2])}"
        }
        val sisi = when (slot.firstOrNull()) {
            'i' -> "Arus"
            'v' -> "Tegangan"
            else -> null
        }
        return when {
            // Prefix checks come before the i/v rule; for example, "pkI" starts with 'p', so it
            // never reaches the sisi branches.
            slot.startsWith("pf") -> "cos φ ${slot.removePrefix("pf")}"
            slot.startsWith("thd") -> "THD ${slot.removePrefix("thd")}"
            slot.startsWith("pkI") -> "Arus puncak ${slot.removePrefix("pkI")}"
            slot.startsWith("pkV") -> "Tegangan puncak ${slot.removePrefix("pkV")}"
            sisi != null && slot.length == 2 -> "$sisi ${slot[1]}"
            // "i12" becomes "Arus 1-2"; an 'i' or 'v' slot of any other length is shown raw.
            sisi != null && slot.length == 3 -> "$sisi ${slot[1]}-${slot[2]}"
            else -> slot
        }
    }

    /**
     * Catatan wajib diisi saat menolak atau saat pengukuran bertanda.
     */
    fun catatanWajib(menolak: Boolean, bertanda: Boolean): Boolean = menolak || bertanda
}
