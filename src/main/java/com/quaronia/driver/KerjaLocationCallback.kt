package com.quaronia.driver

import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.osmdroid.util.GeoPoint

/** Receives GPS fixes; inaccurate fixes are ignored once a driver location is already known. */
class KerjaLocationCallback(
    private val driverLoc: MutableState<GeoPoint?>,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        val loc = result.lastLocation ?: return
        // The first fix is kept even if coarser than 40 m, so a position shows at once. Fixes
        // without an accuracy value are always kept.
        if (loc.hasAccuracy() && loc.accuracy > 40f && driverLoc.value != null) return
        driverLoc.value = GeoPoint(loc.latitude, loc.longitude)
    }
}
