// Stand-in for MapLibre's camera and geometry classes (see Maps.kt): plain values, no rendering.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** A value below 0 (or a null target) leaves that part of the current camera as it is. */
class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        private var tilt = -1.0
        private var bearing = -1.0
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

fun interface CameraUpdate {
    fun apply(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(p: CameraPosition) = CameraUpdate { c ->
        CameraPosition(p.target ?: c.target, if (p.zoom >= 0) p.zoom else c.zoom,
            if (p.tilt >= 0) p.tilt else c.tilt, if (p.bearing >= 0) p.bearing else c.bearing)
    }

    fun newLatLngZoom(target: LatLng, zoom: Double) =
        newCameraPosition(CameraPosition.Builder().target(target).zoom(zoom).build())

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) =
        newCameraPosition(CameraPosition.Builder().target(bounds.center).build())
}
