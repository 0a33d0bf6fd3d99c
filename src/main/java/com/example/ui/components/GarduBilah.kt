/*
 * Draws the app's top bar and bottom navigation bar from values the caller passes in; neither
 * composable keeps state of its own. GarduTopHeader uses vpsConnected to pick a green or red dot
 * and its label, and shows a bell whose badge carries the unread count. GarduBottomNav lays out
 * one item per given tab and reports taps back through aturTab. It attaches badge counts only to
 * the UKUR and TIM tabs, and takes each icon from ikonTab.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.Tab
import com.example.ui.theme.errorRed
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen

/** Kepala aplikasi: nama, status sambungan EMS, dan lonceng pemberitahuan ([onNotif]). */
@Composable
fun GarduTopHeader(onNotif: () -> Unit, vpsConnected: Boolean, belumDibaca: Int) {
    // statusBarsPadding comes after background, so the blue fill extends under the system status
    // bar while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(primaryBlue)
            .statusBarsPadding()
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.ElectricBolt, contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(8.dp))
        // Weight 1f lets the title column take all the space left after the bolt icon, which
        // pushes the bell button to the right edge.
        Column(Modifier.weight(1f)) {
            Text("Ukur Gardu", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (vpsConnected) safeGreen else errorRed))
                Text(if (vpsConnected) "Tersambung ke EMS" else "Luring", color = Color.White, fontSize = 11.sp)
            }
        }
        IconButton(onClick = onNotif, modifier = Modifier.testTag("btn_notif")) {
            // The badge is drawn only for a positive count, so zero or a negative value shows a
            // bare bell; for example, belumDibaca = 3 shows "3".
            BadgedBox(badge = { if (belumDibaca > 0) Badge { Text("$belumDibaca") } }) {
                Icon(Icons.Default.Notifications, contentDescription = "Pemberitahuan", tint = Color.White)
            }
        }
    }
}

/** Menu bawah: [tabs] dengan ikonnya; lencana di Ukur ([totalBadge]) dan Tim ([jumlahTinjau]). */
@Composable
fun GarduBottomNav(tabs: List<Tab>, tab: Tab, totalBadge: Int, jumlahTinjau: Int, aturTab: (Tab) -> Unit) {
    NavigationBar {
        tabs.forEach { t ->
            val lencana = when (t) {
                Tab.UKUR -> totalBadge
                Tab.TIM -> jumlahTinjau
                else -> 0
            }
            NavigationBarItem(
                selected = t == tab,
                onClick = { aturTab(t) },
                icon = {
                    BadgedBox(badge = { if (lencana > 0) Badge { Text("$lencana") } }) {
                        Icon(ikonTab(t), contentDescription = null)
                    }
                },
                label = { Text(t.label, fontSize = 11.sp) },
                modifier = Modifier.testTag("tab_${t.ruteAkar}"),
            )
        }
    }
}

/**
 * The when has no else branch and covers these five tabs, so any new Tab constant needs an icon
 * entry here before this compiles.
 */
private fun ikonTab(t: Tab): ImageVector = when (t) {
    Tab.BERANDA -> Icons.Default.Home
    Tab.GARDU -> Icons.Default.Map
    Tab.UKUR -> Icons.Default.ElectricBolt
    Tab.TIM -> Icons.Default.Groups
    Tab.AKUN -> Icons.Default.AccountCircle
}
