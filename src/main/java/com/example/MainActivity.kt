package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.data.BackgroundSync
import com.example.data.GarduRepository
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
                        // Pausing only clears the running flag; the loop exits after its current
                        // delay finishes.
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
        // Cancelling the scope ends any loop still inside delay, which stop() alone does not do.
        syncScope.cancel()
    }
}
