package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import com.example.data.FotoKolom
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.RiwayatKirim
import com.example.data.StatusEms
import com.example.data.SyncQueue
import com.example.data.SyncResult
import com.example.data.TransformerCache
import com.example.data.api.EmsSession
import com.example.ocr.KemampuanBaca
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * EMS palsu untuk uji: satu MockWebServer untuk seluruh JVM uji (EmsClient membaca alamatnya
 * sekali), rute diatur per uji dengan [on]. Rute dicocokkan "METODE /jalur" (tanpa query),
 * awalan terpanjang menang.
 */
object Ems {
    /**
     * Keys are "METHOD /path". The map is concurrent because MockWebServer dispatches on its own
     * threads while tests add routes from the test thread.
     */
    private val rute = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Appended from server threads and read from the test thread, so it uses a copy-on-write list.
     */
    val diterima = CopyOnWriteArrayList<RecordedRequest>()

    /**
     * Lazy, so only one server starts per JVM. The clients read its address once, so restarting it
     * per test would leave them pointing at a dead port.
     */
    val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    diterima += request
                    // The query is dropped, so "GET /api/transformers" answers every page of a
                    // paged request.
                    val kunci = "${request.method} ${request.path!!.substringBefore('?')}"
                    // The longest matching key wins. For example, "POST
                    // /api/measurements/validate-bulk" beats "POST /api/measurements/" for the
                    // bulk call.
                    val cocok = rute.keys.filter { kunci.startsWith(it) }.maxByOrNull { it.length }
                    // An unrouted request gets a 404 whose body names the missing key, so the test
                    // failure shows which route to add.
                    return cocok?.let { rute.getValue(it)(request) } ?: json("""{"error":"tidak ada rute $kunci"}""", 404)
                }
            }
            // start() must run before url(), which needs the bound port.
            start()
            // Set before any client is built. This is why siapkan touches [server] first.
            System.setProperty("ems.base.url", url("/").toString())
        }
    }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Registering an existing key replaces its handler, so a test can override the base routes
     * from siapkan.
     */
    fun on(kunci: String, jawab: (RecordedRequest) -> MockResponse) { rute[kunci] = jawab }
    fun on(kunci: String, body: String, code: Int = 200) = on(kunci) { json(body, code) }

    /** Permintaan pertama yang diterima dengan awalan [kunci] ("POST /api/..."). */
    fun permintaan(kunci: String): RecordedRequest? =
        diterima.firstOrNull { "${it.method} ${it.path}".startsWith(kunci) }

    /** Keadaan bersih: penyimpanan lokal di filesDir uji ini, sesi kosong, rute dasar. */
    fun siapkan(): Application {
        // Touching the lazy server starts it and publishes ems.base.url before anything below can
        // create a client.
        server
        val app = RuntimeEnvironment.getApplication()
        GarduRepository.init(app)
        // Tindak lanjut uji sebelumnya (login, sinkron) yang masih berjalan dihentikan.
        GarduRepository.appScope?.coroutineContext?.get(Job)?.cancelChildren()
        EmsSession.init(app)
        EmsSession.clear()
        SyncQueue.siapkan(app.filesDir)
        SyncQueue.clear()
        RiwayatKirim.siapkan(app.filesDir)
        MeasurementDraft.siapkan(app.filesDir)
        FotoKolom.siapkan(app.filesDir)
        TransformerCache.clear()
        KemampuanBaca.lupakan()
        StatusEms.lupakan()
        GarduRepository.isLoggedIn.value = false
        GarduRepository._substations.value = emptyList()
        GarduRepository._pengukuranSaya.value = null
        GarduRepository._antreanTinjau.value = null
        GarduRepository.profile.value = null
        GarduRepository.lupakanBeranda()
        GarduRepository.sesiHabisDenganAntrean.value = 0
        // Routes and recorded requests are cleared before the base routes go back in, so each test
        // starts with only those.
        rute.clear()
        diterima.clear()
        // The base routes answer with neutral data, so login follow-ups and syncs in any test
        // never fall through to a 404.
        on("GET /api/me", """{"id":"u1","username":"budi","name":"Budi Santoso","role":"petugas","unit_id":"ulp1","unit_name":"ULP Kota","unit_type":"ULP"}""")
        on("GET /api/units", """[{"id":"ulp1","name":"ULP Kota","parent_id":"up3","parent_name":"UP3 Raya"}]""")
        on("GET /api/dashboard/transformers", "{}")
        on("GET /api/transformers", """{"data":[],"total":0}""")
        on("GET /api/read-number/capability", "{}")
        on("GET /api/me/notifications", "[]")
        on("GET /api/measurements", """{"data":[],"total":0}""")
        return app
    }

    /** Masuk lewat GarduRepository.login dengan izin [izin]; tindak lanjut login dibiarkan berjalan. */
    fun masuk(vararg izin: String = arrayOf("wo.execute"), id: String = "u1"): SyncResult {
        // For example, izin ("wo.approve", "wo.verify") gives "\"wo.approve\",\"wo.verify\""
        // inside the JSON array.
        val daftar = izin.joinToString(",") { "\"$it\"" }
        on("POST /api/auth/login", """{"access_token":"a1","refresh_token":"r1","expires_in":300,
            "user":{"id":"$id","username":"budi","name":"Budi Santoso","role":"petugas","unit_id":"ulp1","unit_name":"ULP Kota"},
            "permissions":[$daftar]}""")
        // runBlocking waits only for login itself. Work that login launches in the app scope keeps
        // running after this returns.
        return runBlocking { GarduRepository.login("budi", "rahasia") }
    }

    /** Tunggu sampai [syarat] benar (paling lama [ms]). */
    fun tunggu(ms: Long = 5_000, syarat: () -> Boolean) {
        val batas = System.currentTimeMillis() + ms
        while (!syarat()) {
            // Fails with the budget in the message once the deadline passes, instead of hanging
            // the test.
            check(System.currentTimeMillis() < batas) { "syarat tak terpenuhi dalam $ms ms" }
            // Idling the main looper lets main-thread posts advance while polling. The short sleep
            // gives IO threads time to finish.
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}

/**
 * Aplikasi kamera uji lewat registry hasil-aktivitas (berikan lewat LocalActivityResultRegistryOwner):
 * tulis JPEG ke berkas EXTRA_OUTPUT lalu kembalikan RESULT_OK. Dibuat per uji: mendaftarkan aplikasi
 * kamera dan mengosongkan akar FileProvider (tersimpan per proses; tiap uji punya filesDir baru).
 */
class KameraUji(private val app: Application) : ActivityResultRegistryOwner {
    /**
     * Counts camera launches, so a test can assert the camera opened exactly once.
     */
    var dibuka = 0
    /** Bila benar, hasilnya ditahan (kamera masih terbuka) sampai [kembali]. */
    var tahan = false
    /**
     * Holds only the most recent held request code. With [tahan] false it stays 0.
     */
    private var kodeTertahan = 0

    init {
        // FileProvider keeps path roots per authority in the static sCache. Clearing it makes the
        // provider rebuild them under this test's filesDir.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        // Registers an activity for ACTION_IMAGE_CAPTURE, so resolving the capture intent finds a
        // camera app.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.kamera"; name = "Kamera" } },
        )
    }

    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(kode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dibuka++
            val uri = IntentCompat.getParcelableExtra(input as Intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // Writes the minimal four-byte content to the path from EXTRA_OUTPUT, resolved under
            // filesDir, before any result is sent.
            File(app.filesDir, uri.path!!).apply { parentFile?.mkdirs(); writeBytes(byteArrayOf(-1, -40, -1, -39)) }
            // When held, the code is stored and no result is sent until [kembali].
            if (tahan) kodeTertahan = kode else dispatchResult(kode, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * Delivers RESULT_OK to the stored code. Calling it without a prior held launch dispatches to
     * code 0.
     */
    fun kembali() = activityResultRegistry.dispatchResult(kodeTertahan, Activity.RESULT_OK, Intent())
}
