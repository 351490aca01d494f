// Stand-in for MapLibre's SDK entry point (see Maps.kt): nothing native to load.
package org.maplibre.android

import android.content.Context

object MapLibre {
    fun getInstance(context: Context) = this
}
