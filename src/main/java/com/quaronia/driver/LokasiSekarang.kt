/*
 * Wraps the fused provider's last known location in a suspend call. It resumes with a lat/lng
 * pair, or with null when there is no location, the task fails, or permission is missing and a
 * SecurityException is thrown.
 */
package com.quaronia.driver

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Fix GPS terakhir (lat, lng); null bila belum ada atau izin lokasi ditolak.
suspend fun lokasiSekarang(ctx: Context): Pair<Double, Double>? = suspendCancellableCoroutine { cont ->
    try {
        LocationServices.getFusedLocationProviderClient(ctx).lastLocation
            .addOnSuccessListener(OnSuccessListenerWrapper { o ->
                cont.resume((o as? Location)?.let { it.latitude to it.longitude })
            })
            .addOnFailureListener { cont.resume(null) }
    } catch (e: SecurityException) {
        cont.resume(null)
    }
}
