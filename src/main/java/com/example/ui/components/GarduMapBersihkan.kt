/*
 * Cleans up a gardu map's Compose effect on disposal: unregisters its lifecycle observer, then
 * pauses the osmdroid MapView.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

/**
 * [DisposableEffectResult] untuk peta gardu: melepas pengamat siklus-hidup, lalu `onPause()` peta.
 */
class GarduMapBersihkan(
    private val lifecycleOwner: LifecycleOwner,
    private val pengamat: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistered first, so no further lifecycle events reach the observer after disposal.
        lifecycleOwner.lifecycle.removeObserver(pengamat)
        mapView.onPause()
    }
}
