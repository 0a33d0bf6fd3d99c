package com.example

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.data.BackgroundSync
import com.example.data.Beranda
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.RiwayatKirim
import com.example.data.RuangUkur
import com.example.data.api.EmsSession
import com.example.ui.IZIN_VALIDASI
import com.example.ui.Tab
import com.example.ui.components.GarduBottomNav
import com.example.ui.components.GarduTopHeader
import com.example.ui.screens.AkunScreen
import com.example.ui.screens.AnalisisScreen
import com.example.ui.screens.BerandaScreen
import com.example.ui.screens.GarduListScreen
import com.example.ui.screens.InputUkurWizardScreen
import com.example.ui.screens.KirimanScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.PemberitahuanScreen
import com.example.ui.screens.SARINGAN_SEMUA
import com.example.ui.screens.TimScreen
import com.example.ui.screens.TinjauDetailScreen
import com.example.ui.screens.UkurScreen
import com.example.ui.tabDariRute
import com.example.ui.tabTampil
import com.example.ui.tabUntuk
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so a later ON_RESUME can
     * still launch sync; onDestroy cancels it.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Init repository.
        GarduRepository.init(applicationContext)
        enableEdgeToEdge()

        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        if (GarduRepository.isLoggedIn.value) {
                            // Sync starts only when already logged in at resume; a login after
                            // resume waits for the next resume.
                            BackgroundSync.start(syncScope, intervalMs = 30_000L)
                        }
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        // Pausing cancels the loop; the next resume starts it again.
                        BackgroundSync.stop()
                    }
                    else -> { /* ignore ON_CREATE, ON_START, ON_STOP, ON_DESTROY */ }
                }
            },
        )

        setContent { App() }
    }

    override fun onDestroy() {
        super.onDestroy()
        BackgroundSync.stop()
        // Cancelling the scope also ends anything else still running in it.
        syncScope.cancel()
    }
}

/** Akar tampilan aplikasi: tema aplikasi di sekeliling [GarduApp]. */
@Composable
fun App() {
    MyApplicationTheme { GarduApp() }
}

/**
 * Redirect login: composable yang membaca isLoggedIn dan memilih sub-tree.
 */
@Composable
fun GarduApp() {
    // Collected as Compose state, so logging in or out swaps the whole sub-tree and discards all
    // navigation state inside GarduAppContent.
    val isLoggedIn by GarduRepository.isLoggedIn.collectAsState()
    if (!isLoggedIn) {
        // Callback kosong: perubahan isLoggedIn sendiri yang mengganti sub-tree.
        LoginScreen {}
    } else {
        GarduAppContent()
    }
}

@Composable
fun GarduAppContent() {
    val context = LocalContext.current
    // Rute aktif; stack perjalanan dipegang `riwayat`. Rute TAB (bottom nav)
    // tidak menumpuk riwayat, navigasi maju di dalam tab menumpuk lewat
    // navigasi(), kembali = pop riwayat (atau Beranda kalau riwayat kosong).
    var rute by remember { mutableStateOf("dashboard") }

    // Izin dibaca sekali per komposisi host.
    val izin = remember { EmsSession.permissions }
    // The tab list is recomputed only when the permission set changes; izin itself is read once,
    // so later permission changes need the host to be recreated.
    val tabs = remember(izin) { tabTampil(izin) }
    val bolehUkur = tabUntuk(izin).contains(Tab.UKUR)
    // measurement.validate memicu muatAntreanTinjau() di bawah dan lencana tinjau.
    val bolehValidasi = izin.contains(IZIN_VALIDASI)
    // Varian Beranda dihitung sekali di sini.
    val varian = remember(izin) { Beranda.varian(izin) }
    // tab is derived from rute, so nested screens such as kiriman still highlight their owning
    // tab.
    val tab = tabDariRute(rute)

    var kodeUkur by remember { mutableStateOf<String?>(null) }
    var kodeTinjau by remember { mutableStateOf("") }
    var kodeAnalisis by remember { mutableStateOf("") }
    val riwayat = remember { mutableStateListOf<String>() }
    // Saringan awal tab GARDU dari kartu daftar Beranda.
    // Direset ke SARINGAN_SEMUA setiap pindah tab lewat bottom nav (aturTab).
    var saringan by remember { mutableStateOf(SARINGAN_SEMUA) }

    // Compose lambdas created once by remember still read rute through its State, so they see the
    // current route; a target equal to the current route is ignored, so re-tapping never pushes a
    // duplicate history entry.
    val navigasi: (String) -> Unit = remember {
        { tujuan -> if (tujuan != rute) { riwayat.add(rute); rute = tujuan } }
    }
    // Switching tabs drops the whole history, so back from a tab root never returns into another
    // tab's screens.
    val aturTab: (Tab) -> Unit = remember { { t -> riwayat.clear(); saringan = SARINGAN_SEMUA; rute = t.ruteAkar } }
    val kembali: () -> Unit = remember {
        { if (riwayat.isEmpty()) rute = Tab.BERANDA.ruteAkar
          else rute = riwayat.removeAt(riwayat.lastIndex) }
    }
    // Tombol kembali di Beranda tanpa riwayat: tekan dua kali untuk keluar.
    var terakhirKembali by remember { mutableLongStateOf(0L) }
    // Keyed on context so the exit toast and finish() go to the current Activity; terakhirKembali
    // starts at 0, so the first press is always far outside the window and only shows the toast.
    val tekanKembali: () -> Unit = remember(context) {
        {
            if (riwayat.isEmpty() && rute == Tab.BERANDA.ruteAkar) {
                val sekarang = System.currentTimeMillis()
                // Two presses less than 2500 ms apart finish the Activity; a slower second press
                // restarts the window from its own time.
                if (sekarang - terakhirKembali < 2500L) {
                    (context as? Activity)?.finish()
                } else {
                    terakhirKembali = sekarang
                    Toast.makeText(context, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Anywhere other than a history-free Beranda, back pops one step, or falls back to
                // Beranda when history is empty.
                kembali()
            }
        }
    }
    // Registered on every composition with the latest callback, so system back always goes through
    // tekanKembali.
    BackHandler(onBack = tekanKembali)
    // Buka layar analisis untuk kode gardu lewat navigasi() agar kembali benar.
    val onKodeAnalisis: (String) -> Unit = remember {
        { kode -> kodeAnalisis = kode; navigasi("analisis") }
    }
    // Buka layar catat-hasil-ukur per kode; null kalau tidak boleh mengukur.
    val onKodeUkur: ((String) -> Unit)? = if (!bolehUkur) null else remember {
        { kode -> kodeUkur = kode; navigasi("input_ukur") }
    }

    val substations by GarduRepository.substationsFlow.collectAsState()
    // Status koneksi dan jumlah notifikasi belum dibaca untuk header.
    val vpsConnected by GarduRepository.isVpsConnected.collectAsState()
    val belumDibaca by GarduRepository.belumDibaca.collectAsState()
    // Jumlah kiriman yang masih menunggu di antrean.
    val jumlahMenunggu by RiwayatKirim.jumlahMenunggu.collectAsState()
    val pengukuranSaya by GarduRepository.pengukuranSaya.collectAsState()
    // Keyed on rute, so the draft count is reread on every route change, for example after leaving
    // the wizard; without ukur permission drafts count as zero.
    val jumlahDraft = remember(rute) { if (bolehUkur) MeasurementDraft.semua().size else 0 }
    // GARDU perlu-ukur dihitung di sisi klien oleh RuangUkur terhadap
    // daftar substations yang sudah dimuat.
    val jumlahPerluUkur = remember(pengukuranSaya, substations) {
        // When two substations share a code, associateBy keeps the last one; a code that is
        // missing gives a null lastMeasuredAt to RuangUkur.
        val punyaKode = substations.associateBy { it.code }
        RuangUkur.perluDiukurUlang(pengukuranSaya.orEmpty()) { punyaKode[it]?.lastMeasuredAt }.size
    }
    // Lencana tab ukur: draf + kiriman menunggu + GARDU perlu-ukur.
    val totalBadge = jumlahDraft + jumlahMenunggu + jumlahPerluUkur
    // Keyed on the permission, so the load runs once when ukur access is present and is not
    // repeated on recomposition.
    LaunchedEffect(bolehUkur) { if (bolehUkur) GarduRepository.muatPengukuranSaya() }

    val antreanTinjau by GarduRepository.antreanTinjau.collectAsState()
    // A queue that is still null counts as zero, and users without validate permission never get a
    // review badge.
    val jumlahTinjau = if (bolehValidasi) antreanTinjau?.size ?: 0 else 0
    LaunchedEffect(bolehValidasi) { if (bolehValidasi) GarduRepository.muatAntreanTinjau() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            // Header hanya di tab BERANDA dan GARDU, tidak di layar pemberitahuan.
            if ((tab == Tab.BERANDA || tab == Tab.GARDU) && rute != "pemberitahuan") {
                // Opening notifications goes through navigasi so back returns to the screen it was
                // opened from.
                GarduTopHeader({ navigasi("pemberitahuan") }, vpsConnected, belumDibaca)
            }
        },
        bottomBar = {
            // Bottom nav disembunyikan di wizard input ukur.
            if (!rute.startsWith("input_ukur")) GarduBottomNav(tabs, tab, totalBadge, jumlahTinjau, aturTab)
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // A route with no branch here shows an empty content area and is not an error.
            when (rute) {
                // Alur AKAR tab — bukan layar turunan.
                "dashboard" -> BerandaScreen(
                    varian = varian,
                    onGoUkur = if (bolehUkur) { { aturTab(Tab.UKUR) } } else null,
                    onUkurKiriman = if (bolehUkur) { { aturTab(Tab.UKUR); navigasi("kiriman") } } else null,
                    onSaring = { s -> aturTab(Tab.GARDU); saringan = s },
                    onKode = onKodeAnalisis,
                    onTim = if (Tab.TIM in tabs) { { aturTab(Tab.TIM) } } else null,
                )

                "ukur" -> UkurScreen(
                    onKode = { kode -> onKodeUkur?.invoke(kode) },
                    onKiriman = { navigasi("kiriman") },
                )

                "kiriman" -> KirimanScreen(onBack = kembali)

                "input_ukur" -> InputUkurWizardScreen(
                    kode = kodeUkur, onBatal = kembali,
                    onSelesai = { aturTab(Tab.UKUR) },
                )

                "gardu" -> GarduListScreen(onKode = onKodeAnalisis, saringan = saringan)

                "analisis" -> AnalisisScreen(
                    kode = kodeAnalisis, onBack = kembali, onUkur = onKodeUkur,
                )

                "akun" -> AkunScreen()

                "tim" -> TimScreen(
                    canTinjau = bolehValidasi,
                    onTinjau = { id -> kodeTinjau = id; navigasi("tinjau") },
                )
                "tinjau" -> TinjauDetailScreen(
                    id = kodeTinjau, canTinjau = bolehValidasi, onBack = kembali,
                )

                "pemberitahuan" -> PemberitahuanScreen(onBack = kembali, onBukaAnalisis = onKodeAnalisis)
            }
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(text = "Hello $name!", modifier = modifier)
}
