package com.example.data

import android.content.Context
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * SyncQueue — antrean offline untuk data lapangan.
 *
 * Seluruh perpindahan operasi antar keadaan (enqueue/update/increment/remove)
 * berjalan di bawah satu monitor.
 *
 * Format baru = direktori `files/antrean/`, satu operasi per file.  File lama
 * `pending_sync.json` otomatis dipindahkan sekali saja.
 */
object SyncQueue {

    private const val FILE_LAMA = "pending_sync.json"
    private const val DIR_NAME = "antrean"
    private const val AKHIRAN = ".json"

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val adapter = moshi.adapter<List<PendingOp>>(
        Types.newParameterizedType(List::class.java, PendingOp::class.java)
    )
    private val adapterSatu = moshi.adapter(PendingOp::class.java)

    private var dir: File? = null

    val pendingCount = MutableStateFlow(0)

    /** Memori: daftar operasi beserta nomor urutnya (urut = waktu masuk). */
    private val ops = mutableListOf<Baris>()

    /**
     * Jumlah karakter yang berhasil ditulis ke disk sejak [siapkan].  Tidak
     * naik bila penulisan gagal.
     */
    @Volatile internal var byteDitulis: Long = 0L
        private set

    private var akar: File? = null

    /** Aman dipanggil berulang; direktori hanya disiapkan sekali. */
    fun init(context: Context) {
        if (dir != null) {
            return
        }
        siapkan(context.filesDir)
    }

    /**
     * Menyiapkan antrean di [direktori]: membaca berkas operasi yang ada dan
     * memindahkan berkas format lama.
     */
    internal fun siapkan(direktori: File) {
        val d = File(direktori, DIR_NAME).also { it.mkdirs() }
        akar = direktori
        dir = d
        // The counter restarts on every siapkan, including repeated calls on another directory.
        byteDitulis = 0
        synchronized(ops) {
            ops.clear()
            ops.addAll(bacaSemua(d))
            // Migration runs after the directory is read so it can see which ids already exist,
            // and before the count is published so migrated operations are included.
            pindahkanBerkasLama(direktori)
            pendingCount.value = ops.size
        }
    }

    /** Salinan operasi yang ada. */
    fun snapshot(): List<PendingOp> = synchronized(ops) { ops.map { it.op } }

    /** Tambah operasi baru (tulis file di akhir). */
    fun add(op: PendingOp) {
        synchronized(ops) {
            // The next number is one past the largest in memory, not the list size, so numbers
            // freed by remove are never reused while the queue lives; an empty queue starts at 1.
            val urut = (ops.maxOfOrNull { it.urut } ?: 0L) + 1
            val b = Baris(urut, op)
            ops += b
            pendingCount.value = ops.size
            tulis(b)
        }
    }

    /** Ganti payload operasi.  [id] adalah id operasi, bukan id entitas. */
    fun update(id: String, payload: String) {
        synchronized(ops) {
            // An unknown id is ignored silently; nothing is written.
            val b = ops.firstOrNull { it.op.id == id } ?: return
            b.op = b.op.copy(payload = payload)
            tulis(b)
        }
    }

    /** Catat sebuah percobaan yang gagal (naikkan hitungan percobaan). */
    fun catatPercobaan(id: String, gagal: String?, dariServer: Boolean = false) {
        synchronized(ops) {
            val b = ops.firstOrNull { it.op.id == id } ?: return
            b.op = b.op.copy(
                percobaan = b.op.percobaan + 1,
                terakhirCoba = System.currentTimeMillis(),
                terakhirGagal = gagal.orEmpty(),
                gagalBeruntun = if (dariServer) b.op.gagalBeruntun + 1 else b.op.gagalBeruntun
            )
            tulis(b)
        }
    }

    /** Hapus operasi dari antrean. */
    fun remove(id: String) {
        synchronized(ops) {
            val b = ops.firstOrNull { it.op.id == id } ?: return
            ops.remove(b)
            pendingCount.value = ops.size
            hapus(b)
        }
    }

    /**
     * Keluarkan operasi dari jalur sinkronisasi tetapi jangan buang datanya:
     * salinannya disimpan di `antrean_rusak.json` (paling banyak 20 entri,
     * yang terbaru di depan).
     */
    fun karantina(op: PendingOp) {
        // akar is read before remove so the copy goes next to the queue directory; without
        // siapkan, the operation is still removed but no copy is kept.
        val a = akar
        remove(op.id)
        if (a == null) return
        val berkasRusak = File(a, "antrean_rusak.json")
        // Any failure reading or writing the quarantine file is swallowed; the operation has
        // already left the queue by then.
        runCatching {
            val lama = BerkasAman.baca(berkasRusak)
            val daftar = (lama?.let { adapter.fromJson(it) }.orEmpty())
            // The newest entry goes first, so take(20) drops the oldest ones.
            val baru = listOf(op) + daftar
            BerkasAman.tulis(berkasRusak, adapter.toJson(baru.take(20)))
        }
    }

    /** Kosongkan antrean. */
    fun clear() {
        synchronized(ops) {
            // Files are deleted before memory is cleared; a file that fails to delete is only
            // logged and will be read back on the next siapkan.
            ops.forEach { hapus(it) }
            ops.clear()
            pendingCount.value = 0
        }
    }

    private fun berkas(b: Baris): File? {
        val d = dir ?: return null
        // Nama berupa nomor urut, bukan id operasi.
        val nama = "%013d".format(b.urut)
        return File(d, "$nama$AKHIRAN")
    }

    private fun tulis(b: Baris) {
        val berkasTarget = berkas(b) ?: return
        val naskah = adapterSatu.toJson(b.op)
        if (BerkasAman.tulis(berkasTarget, naskah)) {
            // This counts characters, not encoded bytes.
            byteDitulis += naskah.length
        } else {
            // Penulisan gagal — pengukuran ini BELUM tersimpan.
            Log.e(
                "SyncQueue",
                "Gagal menyimpan ${b.op.label} ke ${berkasTarget.name}"
            )
        }
    }

    private fun hapus(b: Baris) {
        val f = berkas(b) ?: return
        if (f.exists() && !f.delete()) {
            Log.w("SyncQueue", "Gagal menghapus ${f.name}")
        }
    }

    /**
     * Baca semua berkas operasi dalam urutan nama (= urutan masuk).  Berkas yang
     * rusak tidak melumpuhkan operasi lain: berkas itu dikarantina, berkas lain
     * tetap terbaca.
     */
    private fun bacaSemua(d: File): List<Baris> {
        val berkas = d.listFiles { f -> f.isFile && f.name.endsWith(AKHIRAN) }
            ?.sortedBy { it.name } ?: emptyList()
        val hasil = mutableListOf<Baris>()
        for (f in berkas) {
            // A name that is not a plain number is treated like an unreadable file and goes to
            // quarantine along with unparsable content.
            val urut = f.name.removeSuffix(AKHIRAN).toLongOrNull()
            val naskah = BerkasAman.baca(f)
            val op = try { naskah?.let { adapterSatu.fromJson(it) } } catch (_: Exception) { null }
            if (urut != null && op != null) {
                hasil += Baris(urut, op)
            } else {
                // Satu berkas rusak: JANGAN dibuang diam-diam — pindahkan ke
                // karantina agar pengukuran yang terkandung masih bisa diangkat
                // manual, sambil berkas lain tetap dibaca seperti biasa.
                BerkasAman.karantina(
                    f,
                    "Satu kiriman di antrean tidak terbaca dan disimpan terpisah. " +
                    "Kiriman lain tidak terpengaruh — periksa daftar di bawah, gardu yang hilang perlu diulang."
                )
            }
        }
        return hasil
    }

    /**
     * Migrasi sekali jalan dari format lama (satu `pending_sync.json`).
     * Operasi yang sudah pindah lebih dulu (tersimpan aman) tidak didobel; berkas
     * lama dihapus hanya setelah seluruh isinya tertulis atomik ke format baru.
     * Bila salah satu tulis gagal, berkas lama TETAP ada untuk percobaan berikutnya.
     */
    private fun pindahkanBerkasLama(direktori: File) {
        val f = File(direktori, FILE_LAMA)
        val naskah = BerkasAman.baca(f) ?: return
        val lama = try {
            adapter.fromJson(naskah) ?: emptyList()   // null = tidak ada operasi
        } catch (_: Exception) {
            // JSON lama tidak terbaca — pindahkan ke karantina agar isinya
            // tetap bisa diangkat secara manual nanti.
            BerkasAman.karantina(
                f,
                "Antrean kiriman tidak terbaca dan disimpan terpisah. " +
                "Pengukuran yang belum sempat terkirim mungkin perlu diulang — periksa daftar di bawah."
            )
            return
        }
        // Ids already loaded from the new directory are skipped, so an interrupted earlier
        // migration does not enqueue the same operation twice.
        val sudah = ops.map { it.op.id }.toHashSet()
        for (op in lama) {
            if (op.id in sudah) continue   // sudah ada di antrean baru
            val b = Baris((ops.maxOfOrNull { it.urut } ?: 0L) + 1, op)
            // Returning here leaves the old file in place; operations written so far are already
            // in ops and will be skipped on the next attempt.
            val berkasOp = berkas(b) ?: return
            if (!BerkasAman.tulis(berkasOp, adapterSatu.toJson(op))) return
            ops += b
            sudah += op.id
        }
        // The old file is deleted only after every operation has been written successfully.
        f.delete()
    }

    private class Baris(val urut: Long, var op: PendingOp)
}
