/*
 * Central data access for the app. init wires up the local stores once and restores the cached
 * substation list. Sync, Beranda and notification loaders call EMS through callApi and publish
 * results into StateFlows that screens observe. A persistent queue carries measurement reports,
 * field-photo readings and evidence photos. submitMeasurementReport enqueues a report and
 * immediately runs flushPendingQueue, which holds a Mutex and sends each op through
 * flushPengukuran, flushBacaan or flushPhoto. A report still waiting on photo readings stays held
 * until flushBacaan writes the EMS-read number into its queued JSON. init must run first, since
 * appContext stays null until then and jadwalkanPengiriman and ukuranFotoAntrean do nothing before
 * it.
 */
package com.example.data

import android.content.Context
import com.example.data.api.EmsClient
import com.example.data.api.EmsDashboard
import com.example.data.api.EmsEksekutif
import com.example.data.api.EmsHasilBaca
import com.example.data.api.EmsHasilMassal
import com.example.data.api.EmsJurusanInput
import com.example.data.api.EmsMe
import com.example.data.api.EmsMeasurementRequest
import com.example.data.api.EmsMeasurementResult
import com.example.data.api.EmsOperasional
import com.example.data.api.EmsPage
import com.example.data.api.EmsPemberitahuan
import com.example.data.api.EmsPengukuranDetail
import com.example.data.api.EmsPengukuranSaya
import com.example.data.api.EmsSession
import com.example.data.api.EmsStatistikPengukuran
import com.example.data.api.EmsTransformer
import com.example.data.api.EmsUnit
import com.example.data.api.SubstationStatusAdapter
import com.example.model.EvidencePhoto
import com.example.model.FieldActivity
import com.example.model.SlotKolom
import com.example.model.Substation
import com.example.ocr.KemampuanBaca
import com.example.ocr.PenafsirAngka
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Satu pintu data aplikasi: sesi, daftar gardu, beranda, pemberitahuan, tinjauan tim, dan antrean
 * kirim luring. Semua panggilan EMS lewat [callApi].
 */
object GarduRepository {

    /** Hasil satu panggilan EMS lewat [callApi]. */
    sealed class ApiOutcome {
        /**
         * The cast in isi is unchecked because of type erasure, so a wrong type argument only
         * fails where the value is later used.
         */
        data class Ok(val value: Any?) : ApiOutcome()
        /**
         * For queue ops, Tertahan keeps the op for retry and is recorded as a failure answered by
         * the server (dariServer in tertahan()).
         */
        data class Tertahan(val pesan: String) : ApiOutcome()
        /**
         * Rejected makes the flush methods remove the op from the queue instead of retrying it.
         */
        data class Rejected(val pesan: String) : ApiOutcome()
        /**
         * Offline also keeps the op for retry. It is the only outcome that sets putus in
         * tertahan(), and pesan prefixes its text with a not-connected notice.
         */
        data class Offline(val pesan: String) : ApiOutcome()
    }

    /** Hasil muat untuk layar: [data] bila berhasil, [pesan] bila gagal. */
    data class HasilMuat<T>(val data: T? = null, val pesan: String? = null)

    /** Satu foto kolom yang menunggu dibaca kantor (EMS). */
    data class BacaanTertunda(
        val transformerId: String,
        val idLaporan: String,
        val path: String,
        val fieldKey: String,
        val label: String,
        val satuan: String?,
        val min: Double?,
        val maks: Double?,
        val typedValue: Double?,
        val slot: String,
        val takenAt: String,
        val lat: Double?,
        val lng: Double?,
    )

    /** Isi operasi antrean `measurement`. [placeholders] = slot asal → slot kirim yang menunggu bacaan. */
    data class QueuedMeasurement(
        val transformerId: String,
        val garduCode: String,
        val request: EmsMeasurementRequest,
        val photos: List<EvidencePhoto> = emptyList(),
        val placeholders: Map<String, String> = emptyMap(),
    )

    /** Isi operasi antrean `photo`: foto bukti milik pengukuran yang sudah diterima. */
    data class FotoAntrean(val transformerId: String, val measurementId: String, val foto: EvidencePhoto)

    /** Hasil [submitMeasurementReport]; [hasil] = angka dari EMS bila sudah terkirim. */
    data class MeasurementOutcome(val result: SyncResult, val hasil: EmsMeasurementResult? = null)

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for these Kotlin data classes by
     * reflection, honouring defaults such as the empty photos and placeholders. Queue payloads are
     * stored as JSON from these adapters, so a payload lacking a required field fails to parse and
     * is quarantined through lepasRusak.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapterUkur = moshi.adapter(QueuedMeasurement::class.java)
    private val adapterBacaan = moshi.adapter(BacaanTertunda::class.java)
    private val adapterFoto = moshi.adapter(FotoAntrean::class.java)
    private val statusAdapter = SubstationStatusAdapter()
    /**
     * Serialises flushes: flushPendingQueue holds it for a whole pass, and flushBilaSenggang skips
     * the flush while it is held.
     */
    private val kunciFlush = Mutex()
    /** Hasil server terakhir per kunci idempotensi, untuk layar hasil wizard. */
    private val hasilServer = ConcurrentHashMap<String, EmsMeasurementResult>()
    /** Op laporan yang dicoba langsung saat diserahkan; laporan lain sampai lewat antrean luring. */
    @Volatile private var opLangsung: String? = null

    /**
     * Set once by init; its null check is what makes repeated init calls return early.
     */
    private var appContext: Context? = null
    internal var appScope: CoroutineScope? = null

    // ---- keadaan ----
    val isLoggedIn = MutableStateFlow(false)
    val isVpsConnected: StateFlow<Boolean> = StatusEms.tersambung
    internal val _substations = MutableStateFlow<List<Substation>>(emptyList())
    val substationsFlow: StateFlow<List<Substation>> = _substations.asStateFlow()
    internal val _activities = MutableStateFlow<List<FieldActivity>>(emptyList())
    val dashboard = MutableStateFlow<EmsDashboard?>(null)
    val profile = MutableStateFlow<EmsMe?>(null)
    val eksekutif = MutableStateFlow<EmsEksekutif?>(null)
    val operasional = MutableStateFlow<EmsOperasional?>(null)
    /** Statistik pengukuran 7 hari untuk Beranda operasional. */
    val statistik = MutableStateFlow<EmsStatistikPengukuran?>(null)
    /**
     * null means not loaded yet, which differs from an empty list returned by EMS; it is only
     * replaced on a successful load.
     */
    internal val _pengukuranSaya = MutableStateFlow<List<EmsPengukuranSaya>?>(null)
    val pengukuranSaya: StateFlow<List<EmsPengukuranSaya>?> = _pengukuranSaya.asStateFlow()
    internal val _antreanTinjau = MutableStateFlow<List<EmsPengukuranSaya>?>(null)
    val antreanTinjau: StateFlow<List<EmsPengukuranSaya>?> = _antreanTinjau.asStateFlow()
    private val _pemberitahuan = MutableStateFlow<List<EmsPemberitahuan>?>(null)
    val pemberitahuan: StateFlow<List<EmsPemberitahuan>?> = _pemberitahuan.asStateFlow()
    /**
     * Seeded from the profile at login, recomputed from the loaded list in aturPemberitahuan, and
     * reset to 0 in lupakanBeranda.
     */
    private val _belumDibaca = MutableStateFlow(0)
    val belumDibaca: StateFlow<Int> = _belumDibaca.asStateFlow()
    private val _lastSyncMessage = MutableStateFlow<String?>(null)
    val lastSyncMessage: StateFlow<String?> = _lastSyncMessage.asStateFlow()
    /** Jumlah kiriman di antrean saat sesi habis; 0 = tidak ada peringatan. */
    val sesiHabisDenganAntrean = MutableStateFlow(0)
    private val _namaTeknisi = MutableStateFlow<String?>(null)
    val namaTeknisi: StateFlow<String?> = _namaTeknisi.asStateFlow()
    private val _unitKerja = MutableStateFlow<String?>(null)
    val unitKerja: StateFlow<String?> = _unitKerja.asStateFlow()
    /** Gardu yang diikuti petugas = daftar gardu wilayahnya. */
    val selectedGarduList: StateFlow<List<Substation>> = substationsFlow

    /**
     * These read EmsSession on every access, so they follow login and logout without being stored
     * here.
     */
    val userName: String get() = EmsSession.userName
    val userRole: String get() = EmsSession.userRole
    val nip: String get() = EmsSession.nip
    val teamName: String get() = EmsSession.teamName
    val unitType: String get() = EmsSession.unitType
    val unitName: String get() = EmsSession.unitName
    val parentUnit: String get() = EmsSession.parentUnit

    /** Siapkan semua penyimpanan lokal; aman dipanggil berulang. */
    @Synchronized
    fun init(context: Context) {
        // Makes every later call a no-op, so stores are opened and the network watcher is
        // registered only once.
        if (appContext != null) return
        // Keeping the application context avoids holding a screen's context in this long-lived
        // object.
        val ctx = context.applicationContext
        appContext = ctx
        // The SupervisorJob keeps one failing background job from cancelling the others launched
        // on this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        appScope = scope
        EmsSession.init(ctx)
        KemampuanBaca.init(ctx)
        SyncQueue.init(ctx)
        RiwayatKirim.init(ctx)
        MeasurementDraft.init(ctx)
        FotoKolom.init(ctx)
        TransformerCache.init(ctx)
        // Screens see the last cached list at once, before any network sync.
        _substations.value = TransformerCache.load()
        bersihkanFotoYatim(ctx.filesDir)
        // Login state comes from the stored session, so the refreshes below run only for a user
        // who is still signed in.
        isLoggedIn.value = EmsSession.isLoggedIn
        perbaruiProfil()
        // Jaringan kembali → kirim antrean yang tertahan, lalu segarkan kemampuan baca.
        PemantauJaringan.pantau(ctx) { scope.launch { if (isLoggedIn.value) segarkanSetelahFlush() } }
        if (isLoggedIn.value) scope.launch { segarkanKemampuanBaca() }
    }

    private fun perbaruiProfil() {
        // Blank session values become null so observers can tell an unknown name from an empty
        // one.
        _namaTeknisi.value = EmsSession.userName.ifBlank { null }
        _unitKerja.value = EmsSession.unitName.ifBlank { null }
    }

    // ---- sesi ----
    suspend fun login(username: String, password: String): SyncResult =
        loginFor(username, password).also { perbaruiProfil() }

    suspend fun logout() {
        logoutFor()
        perbaruiProfil()
    }

    /** Setelah login: profil lengkap + unit induk, lalu sinkron awal. */
    internal suspend fun loginFollowUp() {
        // If the profile cannot be fetched, the unit lookup is skipped, but loginSync still runs.
        val me = callApi { fetchMe(it) }.isi<EmsMe>()
        if (me != null) {
            profile.value = me
            // A failed unit fetch becomes an empty list, which leaves induk null.
            val units = callApi { fetchUnits(it) }.isi<List<EmsUnit>>().orEmpty()
            val unit = units.firstOrNull { it.id == me.unit_id }
            // The parent name comes from the unit's own parent_name, else from the unit in the
            // same list whose id equals parent_id; for example, unit 7 with parent_id 3 and no
            // parent_name takes unit 3's name. Null when nothing matches.
            val induk = unit?.parent_name ?: units.firstOrNull { it.id == unit?.parent_id }?.name
            EmsSession.saveProfile(me, induk)
            // Seeds the unread badge from the profile until the notification list is loaded.
            _belumDibaca.value = me.unread_notifications
            perbaruiProfil()
        }
        loginSync()
    }

    /** Lupakan semua data Beranda sesi sebelumnya. */
    internal fun lupakanBeranda() {
        // Leaves substations, pengukuranSaya and antreanTinjau as they are.
        eksekutif.value = null
        operasional.value = null
        dashboard.value = null
        statistik.value = null
        _pemberitahuan.value = null
        _belumDibaca.value = 0
        _lastSyncMessage.value = null
    }

    /**
     * Reading the error body can throw, so it is wrapped. When EMS supplies no message, a generic
     * text with the HTTP code is used.
     */
    fun errorMessageOf(e: HttpException): String =
        EmsClient.errorMessageFrom(runCatching { e.response()?.errorBody()?.string() }.getOrNull())
            ?: "EMS menolak permintaan (HTTP ${e.code()})."

    /** Kode HTTP yang layak dicoba lagi: batas waktu, terlalu banyak permintaan, galat server. */
    fun kodeSementara(code: Int): Boolean = code == 408 || code == 429 || code >= 500

    /**
     * isi returns null for every non-Ok outcome and for an Ok whose value is null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> ApiOutcome.isi(): T? = (this as? ApiOutcome.Ok)?.value as T?

    val ApiOutcome.pesan: String?
        get() = when (this) {
            is ApiOutcome.Ok -> null
            is ApiOutcome.Tertahan -> pesan
            is ApiOutcome.Rejected -> pesan
            is ApiOutcome.Offline -> "Tidak tersambung ke EMS: $pesan"
        }

    /**
     * For Ok the message is null; for failures the data is null, so exactly one side is usually
     * filled.
     */
    fun <T> ApiOutcome.keHasil(): HasilMuat<T> = HasilMuat(isi<T>(), pesan)

    // ---- sinkron ----
    /** Dasbor + seluruh halaman trafo → daftar gardu dan cadangannya. */
    suspend fun syncWithVps(): Boolean {
        // A dashboard failure ends the sync before paging, leaving the current substations and
        // cache as they were.
        val dasbor = callApi(com.example.data.syncWithVps())
        if (dasbor !is ApiOutcome.Ok) {
            _lastSyncMessage.value = "Sinkronisasi gagal: ${dasbor.pesan}"
            return false
        }
        dashboard.value = dasbor.value as EmsDashboard
        val semua = mutableListOf<EmsTransformer>()
        // Pages are numbered from 1.
        var halaman = 1
        while (true) {
            val o = callApi { ambilHalamanTransformer(it, halaman) }
            val page = o.isi<EmsPage<EmsTransformer>>() ?: run {
                _lastSyncMessage.value = "Sinkronisasi gagal: ${o.pesan}"
                return false
            }
            semua += page.data
            // Paging stops on an empty page or once the collected count reaches the server total;
            // for example, total 120 with pages of 50 stops after page 3 (50+50+20). A failure on
            // any page abandons the partial list without saving it.
            if (page.data.isEmpty() || semua.size >= page.total) break
            halaman++
        }
        // The list is replaced as a whole and persisted, so the next init can show it offline.
        val daftar = semua.map(::keSubstation)
        _substations.value = daftar
        TransformerCache.save(daftar)
        _lastSyncMessage.value = "Tersinkron ${daftar.size} gardu, ${jam(System.currentTimeMillis())}"
        return true
    }

    /**
     * The transformer listing gives no per-phase currents or distance, so those are set to 0.0.
     * Missing numeric fields become 0.0, and a missing status is parsed as NORMAL.
     */
    private fun keSubstation(t: EmsTransformer) = Substation(
        id = t.id,
        code = t.code,
        name = t.name,
        address = t.address.orEmpty(),
        distanceKm = 0.0,
        capacityKva = t.capacity_kva,
        feedersCount = t.jurusan_count,
        feederName = t.feeder_name.orEmpty(),
        loadPercentage = t.last_loading_pct ?: 0.0,
        status = statusAdapter.fromJson(t.status ?: "NORMAL"),
        rCurrent = 0.0,
        sCurrent = 0.0,
        tCurrent = 0.0,
        nCurrent = 0.0,
        imbalancePct = t.last_unbalance_pct ?: 0.0,
        lastMeasured = t.last_measured_at.orEmpty(),
        lat = t.lat ?: 0.0,
        lng = t.lng ?: 0.0,
        lastMeasuredAt = t.last_measured_at,
        priorityScore = t.priority_score,
    )

    /** Segarkan data Beranda menurut varian sesi, lalu pemberitahuan. */
    suspend fun segarkanBeranda(): Boolean {
        // The variant is chosen from session permissions, and each variant issues a different set
        // of calls.
        val hasil = when (Beranda.varian(EmsSession.permissions)) {
            Beranda.Varian.EKSEKUTIF -> listOf(callApi(segarkanBerandaEksekutif()))
            Beranda.Varian.OPERASIONAL -> listOf(
                callApi(segarkanBerandaOperasional()),
                callApi(muatVarianDasbor { dashboard.value = this.dashboard() }),
                callApi(muatVarianStatistik()).also { o -> o.isi<EmsStatistikPengukuran>()?.let { statistik.value = it } },
            )
            // Field users only load their own measurements, which simpanPengukuranSaya stores on
            // success.
            Beranda.Varian.LAPANGAN -> listOf(callApi { it.pengukuranSayaOut(EmsSession.userId) }.also(::simpanPengukuranSaya))
        }
        // Notifications load whatever the variant calls returned, and they do not affect the
        // result.
        muatPemberitahuan()
        // True only when every call made for the variant returned Ok.
        return hasil.all { it is ApiOutcome.Ok }
    }

    private fun simpanPengukuranSaya(o: ApiOutcome) {
        // A failed load leaves the previous list in place.
        o.isi<EmsPage<EmsPengukuranSaya>>()?.let { _pengukuranSaya.value = it.data }
    }

    suspend fun muatPengukuranSaya(): HasilMuat<List<EmsPengukuranSaya>> {
        val o = callApi { it.pengukuranSayaOut(EmsSession.userId) }
        simpanPengukuranSaya(o)
        return HasilMuat(o.isi<EmsPage<EmsPengukuranSaya>>()?.data, o.pesan)
    }

    suspend fun muatAntreanTinjau(): HasilMuat<List<EmsPengukuranSaya>> {
        val o = callApi { it.antreanTinjauOut() }
        // Same rule: the review queue is only replaced on success.
        o.isi<EmsPage<EmsPengukuranSaya>>()?.let { _antreanTinjau.value = it.data }
        return HasilMuat(o.isi<EmsPage<EmsPengukuranSaya>>()?.data, o.pesan)
    }

    /** Pengukuran wilayah 30 hari (kinerja tim). */
    suspend fun muatPengukuranWilayah(): HasilMuat<List<EmsPengukuranSaya>> =
        callApi { it.pengukuranWilayahBlock() }.keHasil()

    suspend fun muatDetailPengukuran(id: String) = callApi { it.detailPengukuranBlock(id) }.keHasil<EmsPengukuranDetail>()

    suspend fun muatStatistik(): HasilMuat<EmsStatistikPengukuran> = callApi { it.statistikPengukuranBlock() }.keHasil()

    // ---- pemberitahuan ----
    suspend fun muatPemberitahuan(): HasilMuat<List<EmsPemberitahuan>> {
        val o = callApi { it.pemberitahuanBlock() }
        // Only a successful load replaces the list and the unread count.
        o.isi<List<EmsPemberitahuan>>()?.let(::aturPemberitahuan)
        return o.keHasil()
    }

    private fun aturPemberitahuan(daftar: List<EmsPemberitahuan>) {
        _pemberitahuan.value = daftar
        // Unread means read_at is null.
        _belumDibaca.value = daftar.count { it.read_at == null }
    }

    /** Tetap selesai (termasuk hitungan lokal) walau layar pemanggilnya sudah ditinggalkan. */
    suspend fun tandaiDibaca(id: String) = withContext(NonCancellable) {
        // The local list changes only after EMS confirms. Only the matching unread item gets the
        // local timestamp, and nothing changes if no list is loaded yet.
        if (callApi(tandaiDibacaLambda(id)) is ApiOutcome.Ok) {
            val kini = PhotoStore.isoNow()
            _pemberitahuan.value?.let { d -> aturPemberitahuan(d.map { if (it.id == id && it.read_at == null) it.copy(read_at = kini) else it }) }
        }
    }

    /** null = semua sudah ditandai; selain itu pesan untuk petugas. */
    suspend fun tandaiSemuaDibaca(): String? {
        // On Ok, every unread item in the loaded list gets one local timestamp and the count drops
        // to 0. On failure, nothing changes and the message is returned.
        val o = callApi(tandaiSemuaDibacaLambda)
        if (o is ApiOutcome.Ok) {
            val kini = PhotoStore.isoNow()
            aturPemberitahuan(_pemberitahuan.value.orEmpty().map { if (it.read_at == null) it.copy(read_at = kini) else it })
        }
        return o.pesan
    }

    // ---- tinjauan tim ----
    /** null = keputusan tercatat; selain itu pesan galat. */
    suspend fun putuskanPengukuran(id: String, keputusan: String, catatan: String): String? {
        val o = callApi(com.example.data.putuskanPengukuran(id, keputusan, catatan))
        // The decided item is removed locally instead of reloading the queue; a list that was
        // never loaded stays null.
        if (o is ApiOutcome.Ok) _antreanTinjau.value = _antreanTinjau.value?.filter { it.id != id }
        return o.pesan
    }

    suspend fun terimaMassal(ids: List<String>, catatan: String): HasilMuat<EmsHasilMassal> {
        val o = callApi(terimaMassalLambda(ids, catatan))
        // A bulk accept reloads the whole review queue from EMS rather than filtering it locally.
        if (o is ApiOutcome.Ok) muatAntreanTinjau()
        return o.keHasil()
    }

    /**
     * Thirty 24-hour days before now, formatted as yyyy-MM-dd in the device's default time zone.
     */
    fun tanggal30HariLalu(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 30L * 24 * 3_600_000L))

    /** URL mutlak foto di EMS dari `file_path` relatif. */
    fun urlFoto(filePath: String): String =
        if (filePath.startsWith("http")) filePath else EmsClient.BASE_URL + filePath.trimStart('/')

    // ---- antrean kirim ----
    suspend fun submitMeasurementReport(
        slotGardu: String,
        sessionWaktu: String,
        cuaca: String,
        rAmp: Double, sAmp: Double, tAmp: Double, trafoTitikNolIR: Double,
        rVoltTrafo: Double, sVoltTrafo: Double, tVoltTrafo: Double,
        rsVolt: Double, stVolt: Double, trVolt: Double,
        rPf: Double, sPf: Double, tPf: Double,
        pkIR: Double, pkIS: Double, pkIT: Double, pkIN: Double,
        pkVR: Double, pkVS: Double, pkVT: Double,
        alatUkurHarmonisa: String,
        latitude: Double?, longitude: Double?, gpsAccuracyM: Double?,
        catatan: String,
        jurusans: List<EmsJurusanInput>,
        photos: List<EvidencePhoto>,
        photoPlaceholderMap: Map<String, String>,
    ): MeasurementOutcome {
        // A new key per submission. It is sent to EMS as the idempotency key and is also the
        // lookup key for RiwayatKirim and hasilServer.
        val kunci = UUID.randomUUID().toString()
        // measured_at is the moment of submission, and the same string is kept in history as
        // diukur.
        val diukur = PhotoStore.isoNow()
        // notes joins the weather line and the note with " • ", skipping blank parts; cuaca
        // "Cerah" with an empty catatan gives just "Cuaca: Cerah".
        val request = EmsMeasurementRequest(
            measured_at = diukur, load_condition = sessionWaktu,
            v_r = rVoltTrafo, v_s = sVoltTrafo, v_t = tVoltTrafo, v_rs = rsVolt, v_st = stVolt, v_tr = trVolt,
            i_r = rAmp, i_s = sAmp, i_t = tAmp, i_n = trafoTitikNolIR,
            pf_r = rPf, pf_s = sPf, pf_t = tPf,
            lat = latitude, lng = longitude, gps_accuracy = gpsAccuracyM,
            notes = listOf("Cuaca: $cuaca".takeIf { cuaca.isNotBlank() }, catatan.ifBlank { null }).filterNotNull().joinToString(" • "),
            jurusan = jurusans, idempotency_key = kunci, device_id = EmsSession.deviceId,
            i_r_peak_a = pkIR, i_s_peak_a = pkIS, i_t_peak_a = pkIT, i_n_peak_a = pkIN,
            v_r_peak_v = pkVR, v_s_peak_v = pkVS, v_t_peak_v = pkVT,
            harmonic_instrument = alatUkurHarmonisa,
        )
        // When the code is not in the loaded list (for example, before the first sync), the gardu
        // code itself stands in as the transformer id.
        val trafoId = _substations.value.firstOrNull { it.code == slotGardu }?.id ?: slotGardu
        val q = QueuedMeasurement(trafoId, slotGardu, request, photos, photoPlaceholderMap)
        val sekarang = System.currentTimeMillis()
        // owner ties the op to the current user, so milikPetugasSekarang excludes it from another
        // user's flush.
        val op = PendingOp(
            id = UUID.randomUUID().toString(), kind = PendingOp.KIND_MEASUREMENT, code = slotGardu,
            payload = adapterUkur.toJson(q), createdAt = sekarang, owner = EmsSession.userId,
        )
        // The report is queued and noted in history before any send, so it survives a failed
        // direct attempt.
        SyncQueue.add(op)
        RiwayatKirim.catatMenunggu(kunci, op.id, slotGardu, diukur, sekarang)
        // Marks this op so flushPengukuran records lewatAntrean=false for it. The finally clears
        // the mark even if the flush throws.
        opLangsung = op.id
        // This flushes all of the current user's queued ops, not only this report.
        try { flushPendingQueue() } finally { opLangsung = null }
        // The outcome is read back from history by key rather than from the flush count.
        val entri = RiwayatKirim.cari(kunci)
        val hasil = when (entri?.status) {
            StatusSinkron.TERSINKRON -> SyncResult.Synced("Laporan $slotGardu diterima EMS.")
            StatusSinkron.DITOLAK -> SyncResult.Rejected(entri.alasan)
            else -> {
                // Anything neither synced nor rejected, including a report held for photo
                // readings, gets a background send scheduled.
                jadwalkanPengiriman()
                SyncResult.Queued(entri?.alasan?.ifBlank { null } ?: "Tersimpan di ponsel; dikirim otomatis saat tersambung.")
            }
        }
        // hasilServer holds a result only if flushPengukuran got Ok for this key; otherwise hasil
        // is null.
        return MeasurementOutcome(hasil, hasilServer[kunci])
    }

    /** Foto kolom yang gagal dibaca di ponsel: titip ke antrean untuk dibaca EMS. */
    fun antrekanBacaan(b: BacaanTertunda) {
        // code is idLaporan, and flushBacaan matches it against measurement op codes (the gardu
        // code) to find a report to patch. The two must be equal for the number to reach a queued
        // report.
        SyncQueue.add(
            PendingOp(
                id = UUID.randomUUID().toString(), kind = PendingOp.KIND_READING, code = b.idLaporan,
                payload = adapterBacaan.toJson(b), createdAt = System.currentTimeMillis(), owner = EmsSession.userId,
            ),
        )
        // No immediate flush here; sending is only scheduled.
        jadwalkanPengiriman()
    }

    fun jadwalkanPengiriman() {
        // Does nothing before init.
        appContext?.let { PengirimAntrean.jadwalkan(it) }
    }

    /** Kirim antrean milik petugas sekarang; kembalikan jumlah yang terkirim. */
    suspend fun flushPendingQueue(paksa: Boolean = false): Int = kunciFlush.withLock {
        // The scheduler works on a snapshot taken before sending, so ops added during the pass are
        // not in it. Photo ops created by flushPengukuran are attempted directly there instead.
        val ringkasan = PenjadwalAntrean.jalankan(
            SyncQueue.snapshot(), System.currentTimeMillis(), paksa, milikPetugasSekarangFilter(), ::flushSatuOperasi,
        )
        // After the pass, history is reconciled against the measurement ops still queued, each
        // described by key, attempt count and last failure. Payloads that fail to parse are left
        // out.
        RiwayatKirim.rekonsiliasi(
            SyncQueue.snapshot().filter { it.kind == PendingOp.KIND_MEASUREMENT }.mapNotNull { op ->
                val q = bacaUkur(op) ?: return@mapNotNull null
                RiwayatKirim.DiAntrean(
                    q.request.idempotency_key, op.id, op.code, q.request.measured_at.orEmpty(), op.createdAt,
                    op.percobaan, op.terakhirCoba, op.terakhirGagal,
                )
            },
        )
        // A held message takes priority. When nothing was sent or held, the previous message
        // stays.
        _lastSyncMessage.value = when {
            ringkasan.tertahan != null -> "${ringkasan.terkirim} terkirim; tertahan: ${ringkasan.tertahan}"
            ringkasan.terkirim > 0 -> "${ringkasan.terkirim} kiriman sampai di EMS, ${jam(System.currentTimeMillis())}"
            else -> _lastSyncMessage.value
        }
        ringkasan.terkirim
    }

    /** Flush hanya bila tidak ada flush lain yang sedang berjalan. */
    suspend fun flushBilaSenggang() {
        // Skips instead of waiting when another flush holds the lock.
        if (!kunciFlush.isLocked) flushPendingQueue()
    }

    /**
     * Any parse exception or null result becomes null.
     */
    private fun bacaUkur(op: PendingOp) = runCatching { adapterUkur.fromJson(op.payload) }.getOrNull()

    /** Payload tak terbaca: operasi disisihkan ke karantina, tidak dibuang. */
    private fun lepasRusak(op: PendingOp): HasilKirim {
        SyncQueue.karantina(op)
        return HasilKirim.Dilepas
    }

    /** Catat satu percobaan gagal lalu terjemahkan menjadi [HasilKirim.Tertahan]. */
    private fun tertahan(op: PendingOp, o: ApiOutcome, kunci: String? = null): HasilKirim {
        // dariServer is true only for Tertahan, and putus is true only for Offline. Reports also
        // log the attempt in history under their key.
        val pesan = o.pesan.orEmpty()
        SyncQueue.catatPercobaan(op.id, pesan, dariServer = o is ApiOutcome.Tertahan)
        if (kunci != null) RiwayatKirim.catatPercobaan(kunci, pesan)
        return HasilKirim.Tertahan(pesan, putus = o is ApiOutcome.Offline)
    }

    internal suspend fun flushPengukuran(op: PendingOp): HasilKirim {
        // An unreadable payload is quarantined rather than retried.
        val q = bacaUkur(op) ?: return lepasRusak(op)
        val kunci = q.request.idempotency_key
        // Returns held without calling EMS or recording an attempt, so retry counts do not grow
        // while readings are pending.
        if (q.placeholders.isNotEmpty()) {
            // Masih ada foto kolom yang menunggu dibaca EMS; laporan menunggu angkanya.
            return HasilKirim.Tertahan("Menunggu bacaan foto kolom ${q.garduCode}")
        }
        return when (val o = callApi { kirimPengukuran(it, q, q.request) }) {
            is ApiOutcome.Ok -> {
                // The result is stored before the op is removed, so submitMeasurementReport can
                // return it by key.
                val r = o.value as EmsMeasurementResult
                hasilServer[kunci] = r
                SyncQueue.remove(op.id)
                // The ticket is package_id when present, else the measurement id.
                RiwayatKirim.tandaiTersinkron(
                    RiwayatKirim.Entri(
                        garduCode = q.garduCode, diserahkan = op.createdAt, diterima = System.currentTimeMillis(),
                        tiket = r.package_id ?: r.id, pembebananPct = r.loading?.loading_pct, mutu = r.quality?.status,
                        kunci = kunci, diukur = q.request.measured_at.orEmpty(), lewatAntrean = op.id != opLangsung,
                    ),
                )
                // Foto bukti menyusul lewat antrean sendiri agar kegagalannya tidak mengulang laporan.
                q.photos.forEach { foto ->
                    val fotoOp = PendingOp(
                        id = UUID.randomUUID().toString(), kind = PendingOp.KIND_PHOTO, code = q.garduCode,
                        payload = adapterFoto.toJson(FotoAntrean(q.transformerId, r.id, foto)),
                        createdAt = System.currentTimeMillis(), owner = op.owner,
                    )
                    // Each photo op is queued before the direct upload, so a failed upload stays
                    // for retry. Photo failures do not change the report's Terkirim result.
                    SyncQueue.add(fotoOp)
                    flushPhoto(fotoOp)
                }
                HasilKirim.Terkirim
            }
            is ApiOutcome.Rejected -> {
                // A rejected report is dropped and recorded with lewatAntrean=true whether or not
                // it was the direct op.
                SyncQueue.remove(op.id)
                RiwayatKirim.tandaiDitolak(kunci, q.garduCode, q.request.measured_at.orEmpty(), o.pesan, lewatAntrean = true)
                HasilKirim.Dilepas
            }
            else -> tertahan(op, o, kunci)
        }
    }

    internal suspend fun flushBacaan(op: PendingOp): HasilKirim {
        // An unreadable payload is quarantined.
        val b = runCatching { adapterBacaan.fromJson(op.payload) }.getOrNull() ?: return lepasRusak(op)
        val file = File(b.path)
        // If the photo file is gone, the op is dropped and nothing is stored.
        if (!file.exists()) {
            SyncQueue.remove(op.id)
            return HasilKirim.Dilepas
        }
        return when (val o = callApi { kirimBacaan(it, file, b) }) {
            is ApiOutcome.Ok -> {
                // Takes the first text that parses as a number after trimming and turning a
                // decimal comma into a dot; entries " 12,5" and "13" give 12.5. The value is then
                // re-written by PenafsirAngka.tulisAngka.
                val nilai = (o.value as EmsHasilBaca).angka.firstNotNullOfOrNull { it.teks.trim().replace(',', '.').toDoubleOrNull() }
                    ?.let(PenafsirAngka::tulisAngka)
                SyncQueue.remove(op.id)
                // The first choice is to patch a queued report waiting on this slot. Otherwise the
                // number, if any, goes into the draft, and the photo is kept as a field photo for
                // that draft.
                if (nilai == null || !isiLaporanTertunda(op.code, b, nilai)) {
                    if (nilai != null) MeasurementDraft.isiKolom(op.code, b.slot, nilai)
                    FotoKolom.simpan(op.code, FotoKolom.Entri(b.slot, b.path, b.fieldKey, b.takenAt, b.lat, b.lng))
                }
                HasilKirim.Terkirim
            }
            is ApiOutcome.Rejected -> {
                SyncQueue.remove(op.id)
                // Even on rejection, the photo is kept as a field photo so the picture stays
                // available in the draft.
                FotoKolom.simpan(op.code, FotoKolom.Entri(b.slot, b.path, b.fieldKey, b.takenAt, b.lat, b.lng))
                HasilKirim.Dilepas
            }
            else -> tertahan(op, o)
        }
    }

    /**
     * Laporan gardu [kode] yang sudah diantrekan dan menahan slot [b] diisi angka dari EMS, dan
     * fotonya ikut sebagai bukti. False bila tidak ada laporan yang menunggu slot itu.
     */
    private fun isiLaporanTertunda(kode: String, b: BacaanTertunda, nilai: String): Boolean {
        // Finds the first queued measurement for this gardu whose placeholders still include the
        // slot, parsing each payload to check.
        val op = SyncQueue.snapshot().firstOrNull { it.kind == PendingOp.KIND_MEASUREMENT && it.code == kode && bacaUkur(it)?.placeholders?.containsKey(b.slot) == true }
            ?: return false
        // The same payload parsed successfully in the search above.
        val q = bacaUkur(op)!!
        // Placeholders map the origin slot to the request field slot that receives the number.
        val tujuan = q.placeholders.getValue(b.slot)
        val peta = moshi.adapter(Map::class.java)
        @Suppress("UNCHECKED_CAST")
        val json = peta.fromJsonValue(adapterUkur.toJsonValue(q)) as MutableMap<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val req = (json["request"] as Map<String, Any?>).toMutableMap()
        // Targets such as "j2_iR" address feeder index 2 and field iR inside request.jurusan;
        // other targets are top-level fields.
        val jurusan = Regex("^j(\\d+)_(.+)$").find(tujuan)
        if (jurusan == null) req[namaKolomJson(tujuan)] = nilai.toDouble()
        else {
            @Suppress("UNCHECKED_CAST")
            val daftar = (req["jurusan"] as List<Map<String, Any?>>).toMutableList()
            val i = jurusan.groupValues[1].toInt()
            // An out-of-range index leaves the feeder list unchanged, yet the placeholder is still
            // removed and the photo attached below.
            if (i in daftar.indices) daftar[i] = daftar[i] + (namaKolomJson(jurusan.groupValues[2]) to nilai.toDouble())
            req["jurusan"] = daftar
        }
        json["request"] = req
        val bukti = EvidencePhoto(
            id = "gardu-kolom-${UUID.randomUUID()}", path = b.path, subject = SlotKolom.subjek(b.slot), takenAt = b.takenAt,
            lat = b.lat, lng = b.lng, fieldSlot = tujuan, fieldKey = b.fieldKey,
        )
        // The map is rebuilt through the adapter, the photo is added as evidence for the target
        // slot, and the origin slot's placeholder is dropped. Once no placeholders remain, the
        // next flush sends the report.
        val baru = adapterUkur.fromJsonValue(json)!!.let { it.copy(photos = it.photos + bukti, placeholders = it.placeholders - b.slot) }
        // The payload is rewritten under the same op id.
        SyncQueue.update(op.id, adapterUkur.toJson(baru))
        return true
    }

    /** Slot draf → nama kolom JSON: iR → i_r, vRS → v_rs, pkIR → i_r_peak_a, nhR → nh_fuse_r. */
    private fun namaKolomJson(slot: String): String {
        // pkIR → i_r_peak_a, pkVS → v_s_peak_v.
        Regex("^pk([IV])([RSTN])$").find(slot)?.let { m ->
            val (besaran, fasa) = m.destructured
            return "${besaran.lowercase()}_${fasa.lowercase()}_peak_${if (besaran == "I") "a" else "v"}"
        }
        // nhR → nh_fuse_r.
        if (slot.startsWith("nh")) return "nh_fuse_${slot.drop(2).lowercase()}"
        // Otherwise the slot is split at the first capital: vRS → v_rs, iN → i_n.
        val awal = slot.indexOfFirst { it.isUpperCase() }
        return slot.substring(0, awal) + "_" + slot.substring(awal).lowercase()
    }

    internal suspend fun flushPhoto(op: PendingOp): HasilKirim {
        // An unreadable payload is quarantined.
        val f = runCatching { adapterFoto.fromJson(op.payload) }.getOrNull() ?: return lepasRusak(op)
        val file = File(f.foto.path)
        // If the photo file is gone, the op is dropped.
        if (!file.exists()) {
            SyncQueue.remove(op.id)
            return HasilKirim.Dilepas
        }
        return when (val o = callApi(uploadPhotoOnceLambda(f.transformerId, file, f.foto, f.measurementId))) {
            is ApiOutcome.Ok, is ApiOutcome.Rejected -> {
                SyncQueue.remove(op.id)
                PhotoStore.delete(f.foto.path)
                if (o is ApiOutcome.Ok) HasilKirim.Terkirim else HasilKirim.Dilepas
            }
            else -> tertahan(op, o)
        }
    }

    /** Operasi tanpa pemilik (versi lama) dianggap milik petugas yang sedang masuk. */
    fun milikPetugasSekarang(op: PendingOp): Boolean = op.owner.isBlank() || op.owner == EmsSession.userId

    /** Ukuran foto yang masih tersimpan di ponsel menunggu terkirim. */
    fun ukuranFotoAntrean(): Long = appContext?.let { KuotaFoto.ukuran(PhotoStore.dir(it)) } ?: 0L

    /** Petugas membuang satu kiriman dari antrean. */
    fun buangKiriman(opId: String) {
        // An unknown id is ignored.
        val op = SyncQueue.snapshot().firstOrNull { it.id == opId } ?: return
        SyncQueue.remove(opId)
        // The history entry is marked cancelled by op id.
        RiwayatKirim.tandaiBatalOp(opId, "Dibuang dari antrean oleh petugas.")
        // Only reading ops delete their photo file here; measurement and photo ops leave files on
        // disk.
        if (op.kind == PendingOp.KIND_READING) {
            runCatching { adapterBacaan.fromJson(op.payload) }.getOrNull()?.let { PhotoStore.delete(it.path) }
        }
    }

    /** Satu baris ringkasan isi kiriman untuk daftar antrean. */
    fun ringkasKiriman(op: PendingOp): String {
        val waktu = jam(op.createdAt)
        return when (op.kind) {
            // Null currents show as "-". A payload that cannot be parsed falls back to the op's
            // own label.
            PendingOp.KIND_MEASUREMENT -> bacaUkur(op)?.let { q ->
                val r = q.request
                "R/S/T/N ${angka(r.i_r)}/${angka(r.i_s)}/${angka(r.i_t)}/${angka(r.i_n)} A · ${q.photos.size} foto · $waktu"
            }
            PendingOp.KIND_READING -> runCatching { adapterBacaan.fromJson(op.payload) }.getOrNull()?.let { "${it.label} · $waktu" }
            PendingOp.KIND_PHOTO -> runCatching { adapterFoto.fromJson(op.payload) }.getOrNull()?.let { "${it.foto.label} · $waktu" }
            else -> null
        } ?: "${op.label} · $waktu"
    }

    /**
     * null shows as "-".
     */
    private fun angka(v: Double?) = v?.let(PenafsirAngka::tulisAngka) ?: "-"

    /**
     * Indonesian month names; a new formatter is made on each call.
     */
    private fun jam(ms: Long) = SimpleDateFormat("dd MMM HH:mm", Locale("id", "ID")).format(Date(ms))
}
