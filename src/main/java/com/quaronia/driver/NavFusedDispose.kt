/*
 * Stops fused location updates for the given callback when a Compose disposable effect leaves
 * composition.
 */
package com.quaronia.driver

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.android.gms.location.FusedLocationProviderClient

class NavFusedDispose(private val scope: DisposableEffectScope, private val fused: FusedLocationProviderClient, private val callback: NavLocationCallback) : DisposableEffectResult {
    /**
     * Any error from removal is swallowed, so disposal itself never throws.
     */
    override fun dispose() { try { fused.removeLocationUpdates(callback) } catch (_: Throwable) {} }
}
