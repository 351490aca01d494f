package com.quaronia.driver

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

// Stops location updates when the effect leaves composition; failures are ignored.
class KerjaLocationDisposable(
    private val fused: FusedLocationProviderClient,
    private val callback: KerjaLocationCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // A throw from removal is swallowed, so leaving composition does not crash.
        runCatching { fused.removeLocationUpdates(callback) }
    }
}
