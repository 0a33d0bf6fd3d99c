/*
 * Renders a centred sign-in form and sends the username and password to GarduRepository.login in a
 * coroutine, then acts on the SyncResult it returns. Four remembered states drive the screen: the
 * two inputs, a busy flag, and an optional error message. The busy flag disables the button and
 * swaps its label for a spinner. Only a Synced result calls onSelesai; Queued and Rejected keep
 * the user on the form and show a message above the button.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GarduRepository
import com.example.data.SyncResult
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import kotlinx.coroutines.launch

/**
 * Masuk dengan akun EMS. Setelah berhasil, [GarduRepository.isLoggedIn] sendiri yang mengganti
 * layar; [onSelesai] dipanggil sesudahnya.
 */
@Composable
fun LoginScreen(onSelesai: () -> Unit) {
    // Its coroutines are cancelled when LoginScreen leaves composition, so a login still running
    // at that point is abandoned.
    val scope = rememberCoroutineScope()
    var pengguna by remember { mutableStateOf("") }
    var sandi by remember { mutableStateOf("") }
    var sibuk by remember { mutableStateOf(false) }
    // Null means no message is shown; it is cleared again at each button press.
    var pesan by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.ElectricBolt, contentDescription = null, tint = primaryBlue, modifier = Modifier.size(48.dp))
        Text("Ukur Gardu", color = onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Masuk dengan akun EMS", color = onSurfaceVariant, fontSize = 13.sp)
        OutlinedTextField(
            value = pengguna,
            onValueChange = { pengguna = it },
            label = { Text("Nama pengguna") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("masuk_pengguna"),
        )
        OutlinedTextField(
            value = sandi,
            onValueChange = { sandi = it },
            label = { Text("Kata sandi") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("masuk_sandi"),
        )
        // Rendered only while a message is set, directly above the button.
        pesan?.let { Text(it, color = errorRed, fontSize = 12.sp) }
        Button(
            onClick = {
                sibuk = true
                pesan = null
                scope.launch {
                    // Queued prefixes the result's reason with a fixed "not connected" text, while
                    // Rejected shows the server message unchanged.
                    when (val hasil = GarduRepository.login(pengguna, sandi)) {
                        is SyncResult.Synced -> onSelesai()
                        is SyncResult.Queued -> pesan = "Tidak tersambung ke EMS: ${hasil.reason}"
                        is SyncResult.Rejected -> pesan = hasil.message
                    }
                    // Runs after every branch, including Synced, so the button is enabled again
                    // once the result is handled.
                    sibuk = false
                }
            },
            enabled = !sibuk && pengguna.isNotBlank() && sandi.isNotEmpty(),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("btn_masuk"),
        ) {
            // The 20 dp spinner fits inside the 48 dp button height, so the button does not change
            // size while busy.
            if (sibuk) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text("Masuk", fontWeight = FontWeight.Bold)
        }
    }
}
