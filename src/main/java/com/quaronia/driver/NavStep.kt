package com.quaronia.driver

/**
 * One turn instruction on the route; idx stays -1 unless given.
 */
data class NavStep(
    val text: String,     // perintah manusia, mis. "Belok Kiri ke Jl. X"
    val dist: Int,        // jarak (m) dari titik sebelumnya
    val lat: Double,      // titik pemicu
    val lng: Double,
    val mod: String,      // modifier bantu gambar panah
    val idx: Int = -1     // indeks GeoPoint di routePts
)
