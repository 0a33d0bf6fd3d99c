package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GarduRepository
import com.example.data.SaringGardu
import com.example.data.api.EmsPemberitahuan
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.outlineVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.surfaceContainer
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Daftar pemberitahuan akun.
 * Tap → tandai dibaca & (jika ada gardu) buka detailnya.
 */
@Composable
fun PemberitahuanScreen(
    onBack: () -> Unit,
    onBukaAnalisis: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val daftar by GarduRepository.pemberitahuan.collectAsState()
    val belumDibaca by GarduRepository.belumDibaca.collectAsState()
    var memuat by remember { mutableStateOf(true) }
    var galat by remember { mutableStateOf<String?>(null) }
    val substations by GarduRepository.substationsFlow.collectAsState()

    // Kode gardu yang saat ini terpetakan → bedakan tap buka detail vs sekadar tandai-baca.
    val kodeValid = substations.map { it.code }.toSet()

    // Runs once per entry into the screen; memuat turns false whether the load succeeded or not,
    // so the when below never stays on the spinner.
    LaunchedEffect(Unit) {
        galat = GarduRepository.muatPemberitahuan().pesan
        memuat = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = onSurface)
            }
            Column(Modifier.weight(1f)) {
                Text("Pemberitahuan", color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (belumDibaca > 0) "$belumDibaca belum dibaca" else "Semua sudah dibaca",
                    color = onSurfaceVariant, fontSize = 11.sp,
                )
            }
            // The "read all" button exists only while there are unread items, so it cannot be
            // tapped with nothing to mark.
            if (belumDibaca > 0) {
                TextButton(
                    onClick = {
                        scope.launch {
                            // A non-null result is a message for the user, shown as a toast; null
                            // means there is nothing to report.
                            GarduRepository.tandaiSemuaDibaca()?.let { pesan ->
                                Toast.makeText(context, pesan, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.testTag("btn_baca_semua"),
                ) {
                    Icon(Icons.Default.Done, contentDescription = null, modifier = Modifier.size(16.dp), tint = primaryBlue)
                    Spacer(Modifier.width(4.dp))
                    Text("Baca semua", color = primaryBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        when {
            // The loading spinner shows only while the list is still null and the first load has
            // not finished; once memuat is false a null list falls through to the error state
            // instead of spinning forever.
            daftar == null && memuat ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = primaryBlue)
                }
            // The list is still null after loading, so the load failed; the repository message is
            // shown when there is one, otherwise a generic text.
            daftar == null -> Kosong(galat ?: "Pemberitahuan belum bisa dimuat.", tampilkanIkon = true)
            daftar!!.isEmpty() -> Kosong("Belum ada pemberitahuan untuk akun ini.", tampilkanIkon = false)
            else -> LazyColumn(
                modifier = Modifier.testTag("daftar_pemberitahuan"),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A non-null list together with an error means older data is still shown after a
                // failed refresh, so the error goes in a warning line above the items instead of
                // replacing them.
                if (galat != null) item { Text(galat!!, color = warningAmber, fontSize = 11.sp) }
                // Keys use the notification id so Compose keeps each row's state tied to the right
                // item when the list is reordered or marked read.
                items(daftar!!, key = { it.id }) { p ->
                    val kodeGardu = p.transformer_code?.takeIf { it in kodeValid }
                    ButirPemberitahuan(p) {
                        // Marking as read runs in its own coroutine and is not awaited, so
                        // navigation to the substation happens at once on the same tap.
                        scope.launch { GarduRepository.tandaiDibaca(p.id) }
                        // Only codes present in the current substation list open a detail; a
                        // missing or unmapped transformer_code just marks the item read.
                        kodeGardu?.let(onBukaAnalisis)
                    }
                }
            }
        }
    }
}

@Composable
private fun ButirPemberitahuan(item: EmsPemberitahuan, onKlik: () -> Unit) {
    // An item counts as read as soon as read_at has any value; the card, dot and title weight all
    // follow this one flag.
    val sudahDibaca = item.read_at != null
    // Any severity other than critical or warning, including null or unknown values, falls back to
    // the primary colour.
    val warna = when (item.severity) {
        "critical" -> errorRed
        "warning" -> warningAmber
        else -> primaryBlue
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onKlik),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (sudahDibaca) surfaceContainer
            else surfaceContainerLowest,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (sudahDibaca) 0.dp else 1.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (sudahDibaca) outlineVariant else warna),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    item.title,
                    color = onSurface, fontSize = 13.sp,
                    fontWeight = if (sudahDibaca) FontWeight.Medium else FontWeight.Bold,
                )
                // Blank or null bodies are skipped so an empty line does not add spacing under the
                // title.
                item.body?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = onSurfaceVariant, fontSize = 12.sp)
                }
                Text(waktu(item.created_at), color = onSurfaceVariant, fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun Kosong(pesan: String, tampilkanIkon: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spacer stays even without the icon, so the message sits at the same height in both
        // empty states.
        if (tampilkanIkon) Icon(Icons.Default.CloudOff, contentDescription = null, tint = onSurfaceVariant, modifier = Modifier.size(32.dp))
        Spacer(Modifier.height(8.dp))
        Text(pesan, color = onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * Formats an ISO timestamp for display, for example as "5 Mar 2024, 14:30" with Indonesian month
 * names; an unparseable value yields an empty string rather than an error.
 */
private fun waktu(iso: String): String {
    val ms = SaringGardu.epochMs(iso) ?: return ""
    // A new formatter is created per call because SimpleDateFormat is not thread-safe and holds
    // mutable state.
    return SimpleDateFormat("d MMM yyyy, HH:mm", Locale("id", "ID")).format(Date(ms))
}
