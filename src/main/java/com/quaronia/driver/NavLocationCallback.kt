package com.quaronia.driver

import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.osmdroid.util.GeoPoint

class NavLocationCallback(
    private val here: MutableState<GeoPoint?>,
    private val routePts: MutableState<List<GeoPoint>>,
    private val sasaranPos: MutableState<GeoPoint?>,
    private val sasaranArah: MutableState<Double>,
    private val arahHadap: MutableState<Double>,
    private val arahHadapT: MutableState<Long>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Only the newest fix in the batch is used; an empty result is ignored.
        val loc = result.lastLocation ?: return
        // abaikan fix GPS yang kurang akurat (> 40 m), kecuali belum ada posisi sama sekali
        if (loc.hasAccuracy() && loc.accuracy > 40f && here.value != null) return
        val g = GeoPoint(loc.latitude, loc.longitude)
        here.value = g

        // === Pantau alur driver: snap ke rute (progress) + arah titik sasaran ===
        // Ikat titik sasaran ke RUTE aktual -> arah mengalir di jalan, bukan lurus-garis.
        // Aktif bila driver dekat rute (< 55 m).
        val snap = snapKeRute(routePts.value, g, idxTerpilih)
        // A snap counts only within 55 m of the route; farther away, the raw fix itself becomes
        // the target.
        val onRoute = snap != null && meters(g.latitude, g.longitude,
            snap.first.latitude, snap.first.longitude) < 55.0
        // bearing: prioritas gerak (speed) -> segmen jalan -> bearing GPS -> arah terakhir
        val moving = loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f
        sasaranPos.value = if (onRoute) snap!!.first else g
        // With no usable source, the previous target direction is kept unchanged.
        sasaranArah.value = when {
            moving -> loc.bearing.toDouble()
            onRoute -> snap!!.second                       // arah = sudut segmen jalan dekat driver
            loc.hasBearing() -> loc.bearing.toDouble()
            else -> sasaranArah.value
        }

        // Perbarui arah hadap HANYA saat bergerak — saat diam arah disimpan
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f) {
            // The timestamp marks the last moving update; while stopped, both values stay as they
            // were.
            arahHadap.value = loc.bearing.toDouble()
            arahHadapT.value = System.currentTimeMillis()
        }
    }
}
