// Stand-in for MapLibre's layers and expressions (see Maps.kt): they keep their values; nothing is drawn.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = mutableMapOf<String, Any?>()
    /**
     * Values are only kept in this map by name, and a repeated name replaces the earlier one.
     * MapLibre passes them to the native layer that draws.
     */
    fun withProperties(vararg values: PropertyValue<*>) = apply { values.forEach { properties[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object Property {
    const val ICON_ANCHOR_CENTER = "center"
}

object PropertyFactory {
    fun lineColor(v: String) = PropertyValue("line-color", v)
    fun lineWidth(v: Float) = PropertyValue("line-width", v)
    fun lineCap(v: String) = PropertyValue("line-cap", v)
    fun lineJoin(v: String) = PropertyValue("line-join", v)
    fun iconImage(v: String) = PropertyValue("icon-image", v)
    fun iconAnchor(v: String) = PropertyValue("icon-anchor", v)
    fun iconAllowOverlap(v: Boolean) = PropertyValue("icon-allow-overlap", v)
    fun iconIgnorePlacement(v: Boolean) = PropertyValue("icon-ignore-placement", v)
    fun iconRotate(v: Expression) = PropertyValue("icon-rotate", v)
    fun iconSize(v: Float) = PropertyValue("icon-size", v)
    fun iconRotationAlignment(v: String) = PropertyValue("icon-rotation-alignment", v)
    fun circleColor(v: Expression) = PropertyValue("circle-color", v)
    fun circleOpacity(v: Float) = PropertyValue("circle-opacity", v)
    fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
    fun circleRadius(v: Expression) = PropertyValue("circle-radius", v)
    fun circleBlur(v: Float) = PropertyValue("circle-blur", v)
    fun circleStrokeWidth(v: Float) = PropertyValue("circle-stroke-width", v)
    fun circleStrokeColor(v: String) = PropertyValue("circle-stroke-color", v)
}
