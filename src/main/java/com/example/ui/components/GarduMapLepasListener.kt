package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

/**
 * [DisposableEffectResult] untuk peta gardu: melepas `OnFirstLayoutListener` [pasang] dari peta.
 */
class GarduMapLepasListener(
    private val mapView: MapView,
    private val pasang: MapView.OnFirstLayoutListener,
) : DisposableEffectResult {
    /**
     * Removing the listener when the effect ends stops a later first layout from running an action
     * for a composition that is already gone.
     */
    override fun dispose() {
        mapView.removeOnFirstLayoutListener(pasang)
    }
}
