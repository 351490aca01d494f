/*
 * Tears down a MapLibre map view when its Compose disposable effect is disposed.
 */
package com.quaronia.driver

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.maplibre.android.maps.MapView

class NavMapDispose(private val scope: DisposableEffectScope, private val mapView: MapView) : DisposableEffectResult {
    /**
     * Calls run in lifecycle teardown order; if one throws, the rest are skipped silently.
     */
    override fun dispose() { try { mapView.onPause(); mapView.onStop(); mapView.onDestroy() } catch (_: Throwable) {} }
}
