/*
 * Runs the app under Robolectric with native graphics as a host for looking at the screens, not as
 * a check. It starts the androidx.startup provider, launches MainActivity and dumps the login
 * screen. When the gardu.user property is set, it types the credentials, waits and dumps the home
 * screen. tampilkan is the shared dump step: it prints every Text value that teks collects and
 * writes a PNG of the decor view. pesanGalat reuses teks so the login wait can end early on an
 * error.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Tuan rumah aplikasi di mesin ini (bukan uji): menyiapkan provider manifest seperti Android saat
 * proses mulai, membuka [MainActivity], lalu mencetak teks layar dan menulis PNG jendelanya.
 * Dijalankan oleh `tools/mulai.sh`; bila `gardu.user` diberikan, masuk lewat layar login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MulaiAplikasi {
    /**
     * An empty rule is used because ActivityScenario launches the activity, and the rule only
     * finds nodes in whatever composition is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun jalankan() {
        // Must come before launch, since it runs the startup initializers that the manifest
        // provider would run at process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { layar ->
            tampilkan(layar, "layar-login")
            val user = System.getProperty("gardu.user").orEmpty()
            // A missing or blank user stops after the login dump; returning inside use still
            // closes the scenario.
            if (user.isBlank()) return
            compose.onNodeWithTag("masuk_pengguna").performTextInput(user)
            compose.onNodeWithTag("masuk_sandi").performTextInput(System.getProperty("gardu.pass").orEmpty())
            compose.onNodeWithTag("btn_masuk").performClick()
            // The wait ends once no text node reads exactly "Masuk" or once an error message
            // shows; if neither happens within 30 s, waitUntil throws.
            compose.waitUntil(30_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().none { n -> n.config[SemanticsProperties.Text].any { it.text == "Masuk" } } || pesanGalat() }
            // Beri waktu muat data Beranda dari EMS.
            val batas = System.currentTimeMillis() + 8_000
            // Keeps syncing with the UI for a fixed 8 s, so the home dump always comes at least 8
            // s after login, even if loading finished sooner.
            while (System.currentTimeMillis() < batas) { compose.waitForIdle(); Thread.sleep(200) }
            tampilkan(layar, "layar-beranda")
        }
    }

    /**
     * Only these two prefixes count, so any other error text leaves the login wait running until
     * its timeout.
     */
    private fun pesanGalat() = teks().any { it.startsWith("Nama pengguna atau") || it.startsWith("Tidak tersambung") }

    private fun teks(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    private fun tampilkan(layar: ActivityScenario<MainActivity>, nama: String) {
        compose.waitForIdle()
        println("==== $nama ====")
        teks().forEach { println("  $it") }
        layar.onActivity { a ->
            val v = a.window.decorView
            // createBitmap rejects a zero width or height, so a decor view not yet laid out still
            // yields a 1×1 image.
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // The folder comes from gardu.png and defaults to the relative "target", so the first
            // dump lands at target/layar-login.png.
            val berkas = File(System.getProperty("gardu.png", "target"), "$nama.png")
            berkas.parentFile?.mkdirs()
            // PNG is lossless, so the quality value 100 has no effect.
            berkas.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PNG: ${berkas.absolutePath}")
        }
    }
}
