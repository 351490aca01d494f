package com.quaronia.driver

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import org.osmdroid.util.GeoPoint

private const val NAV_I_PANAH = "nav-ikon-panah"

private const val NAV_S_PANAH = "nav-panah"

private const val NAV_S_RUTE = "nav-rute"

/** Jarak dua koordinat dalam meter (rumus haversine). */
private fun meters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val R = 6_371_000.0
    val dLat = (bLat - aLat) * PI / 180
    val dLng = (bLng - aLng) * PI / 180
    val h = sin(dLat / 2).pow(2) + cos(aLat * PI / 180) * cos(bLat * PI / 180) * sin(dLng / 2).pow(2)
    // With R in meters, one degree of latitude comes out to about 111,195 m.
    return R * 2 * asin(sqrt(h))
}

/** Arah dari (aLat,aLng) ke (bLat,bLng) dalam derajat, 0..360 (0 = utara). */
private fun bearingDari(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val la = aLat * PI / 180
    val lb = bLat * PI / 180
    val dLng = (bLng - aLng) * PI / 180
    val y = sin(dLng) * cos(lb)
    val x = cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dLng)
    // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0..360, e.g. -90
    // becomes 270.
    return (atan2(y, x) * 180 / PI + 360.0) % 360.0
}

/**
 * Example: 1500 gives "1.5 km", and 999 gives "999 m". The decimal separator follows the default
 * locale.
 */
private fun jarakStr(m: Int) = if (m >= 1000) "%.1f km".format(m / 1000.0) else "$m m"

/** Index awal segmen rute yang terakhir dipilih oleh snapKeRute. */
private var idxTerpilih = 0

/** Tempelkan GPS ke titik terdekat di rute + kembalikan sudut arah segmennya (derajat).
 * Pencarian dibatasi pada segmen dariIdx-5 sampai dariIdx+jendela.
 */
private fun snapKeRute(pts: List<GeoPoint>, p: GeoPoint, dariIdx: Int = 0, jendela: Int = 40): Pair<GeoPoint, Double>? {
    if (pts.size < 2) return null
    // Starts 5 segments behind dariIdx so the snap can step back a little if GPS jitter puts the
    // rider behind the last match.
    val lo = (dariIdx - 5).coerceAtLeast(0)
    val hi = (dariIdx + jendela).coerceAtMost(pts.size - 1)
    var best: GeoPoint? = null
    var bestD = Double.MAX_VALUE
    var bestBear = 0.0
    // Uses pts[i + 1], so hi is capped at size-1 to keep that index valid. If dariIdx is past the
    // end, hi falls below lo, the loop never runs and null is returned.
    for (i in lo until hi) {
        val a = pts[i]; val b = pts[i + 1]
        val vx = b.longitude - a.longitude; val vy = b.latitude - a.latitude
        val wx = p.longitude - a.longitude; val wy = p.latitude - a.latitude
        val c2 = vx * vx + vy * vy
        // Two identical consecutive points give c2 = 0, so t is pinned to 0 instead of dividing by
        // zero. Clamping t to 0..1 keeps the snapped point on the segment rather than on its
        // extension.
        val t = if (c2 == 0.0) 0.0 else ((wx * vx + wy * vy) / c2).coerceIn(0.0, 1.0)
        val qLon = a.longitude + t * vx; val qLat = a.latitude + t * vy
        val d = meters(p.latitude, p.longitude, qLat, qLon)
        // idxTerpilih changes only when a closer segment is found; after a null return it keeps
        // its previous value. Callers can pass it back as dariIdx.
        if (d < bestD) { bestD = d; best = GeoPoint(qLat, qLon); bestBear = bearingDari(a.latitude, a.longitude, b.latitude, b.longitude); idxTerpilih = i }
    }
    return best?.let { it to bestBear }
}

private fun panahUntuk(mod: String) = when {
    // Sharp and slight are checked before plain left/right because "sharp left" also contains
    // "left".
    mod.contains("sharp left", true) -> "↰"
    mod.contains("sharp right", true) -> "↱"
    mod.contains("slight left", true) -> "↖"
    mod.contains("slight right", true) -> "↗"
    mod.contains("left", true) -> "⬅"
    mod.contains("right", true) -> "➡"
    mod.contains("arrive", true) -> "🏁"
    mod.contains("roundabout", true) || mod.contains("rotary", true) -> "🔄"
    mod.contains("depart", true) -> "🛵"
    else -> "⬆"
}

/** Kategori manuver berdasarkan teks instruksi & tipe manuver. */
private fun manuverDari(teks: String, mod: String): Manuver {
    // Instruction text and modifier are searched together in lowercase. Order matters: compound
    // turns and u-turn/roundabout come before plain kiri/kanan, which they may contain.
    val t = (teks + " " + mod).lowercase()
    return when {
        "tajam kiri" in t || "sharp left" in t -> Manuver.TAJAM_KIRI
        "tajam kanan" in t || "sharp right" in t -> Manuver.TAJAM_KANAN
        "serong kiri" in t || "slight left" in t -> Manuver.SERONG_KIRI
        "serong kanan" in t || "slight right" in t -> Manuver.SERONG_KANAN
        "putar" in t || "u-turn" in t || "uturn" in t -> Manuver.PUTAR
        "bundaran" in t || "roundabout" in t || "rotary" in t -> Manuver.BUNDARAN
        "sampai" in t || "tiba" in t || "tujuan" in t || "arrive" in t -> Manuver.TIBA
        "kiri" in t || "left" in t -> Manuver.KIRI
        "kanan" in t || "right" in t -> Manuver.KANAN
        else -> Manuver.LURUS
    }
}

/** Ikon panah manuver yang digambar dari garis. */
@Composable
private fun PanahManuver(manuver: Manuver, modifier: Modifier = Modifier, warna: Color = Color.White) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke width is 12% of the canvas width, so the icon keeps its proportions at any size.
        val s = Stroke(width = w * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (manuver) {
            Manuver.LURUS ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .5f, .88f), panahPoint(w, h, .5f, .20f)))
            Manuver.KIRI ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .52f, .9f), panahPoint(w, h, .52f, .46f), panahPoint(w, h, .16f, .46f)))
            Manuver.KANAN ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .48f, .9f), panahPoint(w, h, .48f, .46f), panahPoint(w, h, .84f, .46f)))
            Manuver.TAJAM_KIRI ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .58f, .9f), panahPoint(w, h, .58f, .42f), panahPoint(w, h, .20f, .66f)))
            Manuver.TAJAM_KANAN ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .42f, .9f), panahPoint(w, h, .42f, .42f), panahPoint(w, h, .80f, .66f)))
            Manuver.SERONG_KIRI ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .56f, .9f), panahPoint(w, h, .26f, .20f)))
            Manuver.SERONG_KANAN ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .44f, .9f), panahPoint(w, h, .74f, .20f)))
            Manuver.PUTAR -> {
                // Lengkung-U ke kiri atas, ujung panah menunjuk ke bawah
                val u = Path().apply {
                    moveTo(w * 0.66f, h * 0.90f)
                    lineTo(w * 0.66f, h * 0.42f)
                    quadraticBezierTo(w * 0.66f, h * 0.16f, w * 0.42f, h * 0.16f)
                    quadraticBezierTo(w * 0.34f, h * 0.16f, w * 0.34f, h * 0.42f)
                    lineTo(w * 0.34f, h * 0.50f)
                }
                drawPath(u, warna, style = s)
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .34f, .42f), panahPoint(w, h, .34f, .64f)))
            }
            Manuver.BUNDARAN -> {
                drawCircle(warna, radius = w * 0.20f, center = panahPoint(w, h, .5f, .56f), style = s)
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .5f, .56f), panahPoint(w, h, .78f, .24f)))
            }
            Manuver.TIBA -> {
                drawCircle(warna, radius = w * 0.15f, center = panahPoint(w, h, .5f, .38f), style = s)
                drawCircle(warna, radius = w * 0.055f, center = panahPoint(w, h, .5f, .38f))
                val teardrop = Path().apply {
                    moveTo(w * 0.35f, h * 0.46f)
                    lineTo(w * 0.5f, h * 0.85f)
                    lineTo(w * 0.65f, h * 0.46f)
                }
                drawPath(teardrop, warna, style = s)
            }
        }
    }
}
