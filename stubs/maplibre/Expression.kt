// Stand-in for MapLibre's style expressions (see Maps.kt): an operator with its arguments, not evaluated.
package org.maplibre.android.style.expressions

class Expression(val operator: String, vararg val arguments: Any?) {
    class Stop(val key: Any, val value: Any)

    companion object {
        fun get(key: String) = Expression("get", key)
        fun literal(value: Any) = Expression("literal", value)
        fun color(argb: Int) = Expression("color", argb)
        fun match(vararg input: Expression) = Expression("match", *input)
        /**
         * Returns a plain Expression here, while MapLibre's linear() returns an Interpolator.
         */
        fun linear() = Expression("linear")
        fun zoom() = Expression("zoom")
        fun stop(key: Any, value: Any) = Stop(key, value)
        fun interpolate(interpolation: Expression, input: Expression, vararg stops: Stop) =
            Expression("interpolate", interpolation, input, *stops)
    }
}
