package com.example.data

import com.example.Ems
import com.example.ocr.KemampuanBaca
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.RuntimeEnvironment

/** Masuk lalu tunggu tindak lanjut login (profil, sinkron, flush, kemampuan baca) selesai. */
internal fun masukTuntas(vararg izin: String = arrayOf("wo.execute")) {
    // Clear earlier requests so that only this login's capability request can satisfy the wait.
    Ems.diterima.clear()
    // Reset the capability so kini stays null until this login stores a new one.
    KemampuanBaca.lupakan()
    Ems.masuk(*izin)
    Ems.tunggu { Ems.permintaan("GET /api/read-number/capability") != null && KemampuanBaca.kini.value != null }
}

/** Rute yang memutus sambungan: ponsel seolah luring. */
internal fun putus(kunci: String) = Ems.on(kunci) { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }

/** Berkas foto bukti kecil di filesDir/bukti. */
internal fun berkasFoto(nama: String): File =
    File(RuntimeEnvironment.getApplication().filesDir, "bukti/$nama").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
