// Stand-in for MapLibre's style classes (see Maps.kt): sources keep their GeoJSON, layers and
// expressions keep their values. Nothing is drawn.
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    /** The last GeoJSON this source was given. */
    var geoJson = geoJson
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
