// Stand-in for MapLibre's geometry values (see Maps.kt).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center get() = LatLng((south + north) / 2, (west + east) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }
        // One point is enough here; MapLibre throws below two.
        fun build() = LatLngBounds(points.minOf { it.latitude }, points.minOf { it.longitude },
            points.maxOf { it.latitude }, points.maxOf { it.longitude })
    }
}
