// Stand-in for MapLibre's map view (org.maplibre.android), whose native renderer can't load on the JVM.
// Only the members the app calls: the view and map call back, the style keeps its images, sources and
// layers by id, the camera keeps its last position. No drawing, no tiles, no network.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

class MapLibreMap internal constructor() {
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object {
            const val REASON_API_GESTURE = 1
        }
    }

    val uiSettings = UiSettings()
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition.Builder().build()
    private val moveListeners = mutableListOf<OnCameraMoveStartedListener>()

    /**
     * Listeners are only stored here and nothing in this stub calls them, whereas MapLibre calls
     * them when the camera starts moving.
     */
    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveListeners += listener
    }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.uri)
        Handler(Looper.getMainLooper()).post {
            style = loaded
            callback.onStyleLoaded(loaded)
        }
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
    }

    /**
     * The duration is ignored and the camera jumps at once, unlike MapLibre, which animates the
     * move over durationMs.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
}

class Style internal constructor(val uri: String?) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    private val images = mutableMapOf<String, Bitmap>()
    private val sources = mutableMapOf<String, Source>()
    private val layers = mutableMapOf<String, Layer>()

    fun addImage(id: String, image: Bitmap) {
        images[id] = image
    }

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers[layer.id] = layer
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
}
