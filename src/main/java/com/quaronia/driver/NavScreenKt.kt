/*
 * Supplies the geometry, map, voice and location pieces of a turn-by-turn navigation screen.
 * Distances use the haversine formula and bearings use the initial great-circle heading.
 * snapKeRute projects each GPS fix onto the route polyline and records the chosen segment in the
 * top-level idxTerpilih, which can be passed back as dariIdx to search near the last match.
 * Instruction text maps to a Manuver category that PanahManuver draws on a Canvas. siapkanPeta
 * builds a style with a route source and a rotating arrow source and sets mapReady only once both
 * exist; siapkanSuara picks an Indonesian text-to-speech engine that ucap speaks through, and
 * locationEffect ties location updates to a DisposableEffect's lifetime.
 */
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
import org.osmdroid.util.GeoPoint
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope

/**
 * Image id that siapkanPeta registers on the style and the arrow symbol layer references, so both
 * sides must use this same constant.
 */
const val NAV_I_PANAH = "nav-ikon-panah"

/**
 * Id of the GeoJSON source holding the position arrow; the symbol layer reads each feature's arah
 * property from it for rotation.
 */
const val NAV_S_PANAH = "nav-panah"

/**
 * Id of the source shared by both route line layers, so replacing this one source's data redraws
 * the outline and the inner line together.
 */
const val NAV_S_RUTE = "nav-rute"

/** Jarak dua koordinat dalam meter (rumus haversine). */
fun meters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val R = 6_371_000.0
    val dLat = (bLat - aLat) * PI / 180
    val dLng = (bLng - aLng) * PI / 180
    // h is the haversine of the central angle, and the result is the arc length R·2·asin(√h); for
    // example two points 0.001° of latitude apart on one meridian give dLat ≈ 1.745e-5 rad, h ≈
    // 7.6e-11 and about 111.2 m.
    val h = sin(dLat / 2).pow(2) + cos(aLat * PI / 180) * cos(bLat * PI / 180) * sin(dLng / 2).pow(2)
    return R * 2 * asin(sqrt(h))
}

/** Arah dari (aLat,aLng) ke (bLat,bLng) dalam derajat, 0..360 (0 = utara). */
private fun bearingDari(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val la = aLat * PI / 180
    val lb = bLat * PI / 180
    val dLng = (bLng - aLng) * PI / 180
    val y = sin(dLng) * cos(lb)
    val x = cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dLng)
    // atan2 yields -180..180 degrees, and adding 360 before the remainder folds that into 0..360;
    // from (0,0) to (0,1) y is sin(1°) and x is 0, so the bearing is 90 (due east), while a raw
    // -90 becomes 270.
    return (atan2(y, x) * 180 / PI + 360.0) % 360.0
}

/**
 * Values of 1000 and above are shown in kilometres with one decimal, so 1500 gives 1.5 km with the
 * default locale's decimal separator, while 999 stays 999 m.
 */
fun jarakStr(m: Int) = if (m >= 1000) "%.1f km".format(m / 1000.0) else "$m m"

/** Index awal segmen rute yang terakhir dipilih oleh snapKeRute. */
var idxTerpilih = 0

/** Tempelkan GPS ke titik terdekat di rute + kembalikan sudut arah segmennya (derajat).
 * Pencarian dibatasi pada segmen dariIdx-5 sampai dariIdx+jendela.
 */
fun snapKeRute(pts: List<GeoPoint>, p: GeoPoint, dariIdx: Int = 0, jendela: Int = 40): Pair<GeoPoint, Double>? {
    // With fewer than two points there is no segment to project onto, so no snap is possible.
    if (pts.size < 2) return null
    // Window example: with 100 points and dariIdx 10, lo is 5 and hi is 50, so segments 5 through
    // 49 are tested; hi is capped at the last index because each segment also reads pts[i + 1]. If
    // dariIdx lies far past the end, lo reaches or passes hi, the loop is empty, null is returned
    // and idxTerpilih keeps its old value.
    val lo = (dariIdx - 5).coerceAtLeast(0)
    val hi = (dariIdx + jendela).coerceAtMost(pts.size - 1)
    var best: GeoPoint? = null
    var bestD = Double.MAX_VALUE
    var bestBear = 0.0
    for (i in lo until hi) {
        val a = pts[i]; val b = pts[i + 1]
        val vx = b.longitude - a.longitude; val vy = b.latitude - a.latitude
        val wx = p.longitude - a.longitude; val wy = p.latitude - a.latitude
        val c2 = vx * vx + vy * vy
        // t is where p projects onto segment a→b, computed in raw longitude/latitude degrees as if
        // they were planar and clamped to 0..1 so the foot stays on the segment; a zero-length
        // segment from duplicate points projects to a. Example: a at lon 0, b at lon 2 on one
        // latitude, p at lon 1 gives t = 0.5.
        val t = if (c2 == 0.0) 0.0 else ((wx * vx + wy * vy) / c2).coerceIn(0.0, 1.0)
        val qLon = a.longitude + t * vx; val qLat = a.latitude + t * vy
        // The projection is planar, but candidates are compared by their haversine distance in
        // meters.
        val d = meters(p.latitude, p.longitude, qLat, qLon)
        // Strict less-than keeps the earlier segment on ties; every improvement also writes the
        // shared idxTerpilih, so after the loop it holds the winning segment's start index.
        if (d < bestD) { bestD = d; best = GeoPoint(qLat, qLon); bestBear = bearingDari(a.latitude, a.longitude, b.latitude, b.longitude); idxTerpilih = i }
    }
    // The angle returned is the bearing of the matched segment from a toward b, not the direction
    // the GPS is moving.
    return best?.let { it to bestBear }
}

/**
 * Checks stop at the first match, so sharp and slight variants must precede plain left and right,
 * which they contain; matching ignores case, and anything unmatched falls back to a straight-ahead
 * arrow.
 */
private fun panahUntuk(mod: String) = when {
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
fun manuverDari(teks: String, mod: String): Manuver {
    // Text and maneuver type are joined and lowercased so Indonesian words and English keywords
    // are matched in one string. Order decides overlaps: "di bundaran, ambil keluar ke kiri"
    // contains kiri but reaches the bundaran check first and yields BUNDARAN; sharp and slight
    // come before plain left and right, and text matching nothing is LURUS.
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
fun PanahManuver(manuver: Manuver, modifier: Modifier = Modifier, warna: Color = Color.White) {
    // Shapes are laid out as fractions of the canvas size and the stroke is 12% of the width with
    // round caps and joins, so the icon scales with whatever size the modifier gives it.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val s = Stroke(width = w * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (manuver) {
            // Point lists start near the bottom of the box, since y grows downward, and move
            // toward the direction of travel; LURUS runs straight up the middle from 88% to 20% of
            // the height.
            Manuver.LURUS ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .5f, .88f), panahPoint(w, h, .5f, .20f)))
            // Turn arrows rise to 46% of the height and then bend horizontally; KANAN mirrors KIRI
            // about the vertical centre (0.52 against 0.48, 0.16 against 0.84).
            Manuver.KIRI ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .52f, .9f), panahPoint(w, h, .52f, .46f), panahPoint(w, h, .16f, .46f)))
            Manuver.KANAN ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .48f, .9f), panahPoint(w, h, .48f, .46f), panahPoint(w, h, .84f, .46f)))
            // Sharp turns rise to 42% and then angle back down to 66%, so the second leg points
            // backward as well as sideways.
            Manuver.TAJAM_KIRI ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .58f, .9f), panahPoint(w, h, .58f, .42f), panahPoint(w, h, .20f, .66f)))
            Manuver.TAJAM_KANAN ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .42f, .9f), panahPoint(w, h, .42f, .42f), panahPoint(w, h, .80f, .66f)))
            // Slight turns are a single diagonal stroke from the bottom toward an upper corner.
            Manuver.SERONG_KIRI ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .56f, .9f), panahPoint(w, h, .26f, .20f)))
            Manuver.SERONG_KANAN ->
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .44f, .9f), panahPoint(w, h, .74f, .20f)))
            Manuver.PUTAR -> {
                // Lengkung-U ke kiri atas, ujung panah menunjuk ke bawah
                val u = Path().apply {
                    moveTo(w * 0.66f, h * 0.90f)
                    lineTo(w * 0.66f, h * 0.42f)
                    // The two quadratic curves form the arch across the top at 16% of the height,
                    // joining the right leg at x 0.66 to the left leg at x 0.34.
                    quadraticBezierTo(w * 0.66f, h * 0.16f, w * 0.42f, h * 0.16f)
                    quadraticBezierTo(w * 0.34f, h * 0.16f, w * 0.34f, h * 0.42f)
                    lineTo(w * 0.34f, h * 0.50f)
                }
                drawPath(u, warna, style = s)
                // This arrow stroke runs down the left leg from 42% to 64%, overlapping the end of
                // the path at 50%.
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .34f, .42f), panahPoint(w, h, .34f, .64f)))
            }
            Manuver.BUNDARAN -> {
                // A ring of radius 20% of the width with a stroke from its centre toward the upper
                // right.
                drawCircle(warna, radius = w * 0.20f, center = panahPoint(w, h, .5f, .56f), style = s)
                drawPanah(this, warna, s, w, listOf(panahPoint(w, h, .5f, .56f), panahPoint(w, h, .78f, .24f)))
            }
            Manuver.TIBA -> {
                drawCircle(warna, radius = w * 0.15f, center = panahPoint(w, h, .5f, .38f), style = s)
                // Same centre as the ring but drawn without the stroke style, so it is a filled
                // dot inside the ring.
                drawCircle(warna, radius = w * 0.055f, center = panahPoint(w, h, .5f, .38f))
                val teardrop = Path().apply {
                    // Open V below the ring; the path is stroked rather than closed or filled, so
                    // its two upper ends stay unjoined.
                    moveTo(w * 0.35f, h * 0.46f)
                    lineTo(w * 0.5f, h * 0.85f)
                    lineTo(w * 0.65f, h * 0.46f)
                }
                drawPath(teardrop, warna, style = s)
            }
        }
    }
}

// Getters and setters for NavScreen's remembered states
private fun getSteps(state: MutableState<List<NavStep>>): List<NavStep> = state.value
/**
 * Each accessor here only reads or writes a MutableState's value; the internal ones are visible to
 * the rest of the module, and the remaining setters follow further down.
 */
internal fun getRoutePoints(state: MutableState<List<GeoPoint>>): List<GeoPoint> = state.value
private fun getStepIdx(state: MutableState<Int>): Int = state.value
private fun setStepIdx(state: MutableState<Int>, value: Int) { state.value = value }
private fun getEtaMin(state: MutableState<Int>): Int = state.value
private fun setEtaMin(state: MutableState<Int>, value: Int) { state.value = value }
private fun getSisaKm(state: MutableState<Double>): Double = state.value
private fun setSisaKm(state: MutableState<Double>, value: Double) { state.value = value }
private fun getTargetAddr(state: MutableState<String>): String = state.value
private fun getTargetPos(state: MutableState<GeoPoint>): GeoPoint = state.value
private fun getFase(state: MutableState<String>): String = state.value
private fun getSuaraOn(state: MutableState<Boolean>): Boolean = state.value
private fun setSuaraOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSuaraAda(state: MutableState<Boolean>): Boolean = state.value
private fun setSuaraAda(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getErr(state: MutableState<String>): String = state.value
private fun getReroute(state: MutableState<Int>): Int = state.value
private fun setReroute(state: MutableState<Int>, value: Int) { state.value = value }
private fun getDiucapkan(state: MutableState<Int>): Int = state.value
private fun setDiucapkan(state: MutableState<Int>, value: Int) { state.value = value }
private fun getIkutiSaya(state: MutableState<Boolean>): Boolean = state.value
private fun setIkutiSaya(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getStatus(state: MutableState<String>): String = state.value
private fun getKind(state: MutableState<String>): String = state.value
private fun getNavMode(state: MutableState<String>): String = state.value
private fun getPasNama(state: MutableState<String>): String = state.value
private fun getPhoneNumber(state: MutableState<String>): String = state.value
private fun getTampilDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setTampilDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getTampilKonfirmasi(state: MutableState<Boolean>): Boolean = state.value
private fun setTampilKonfirmasi(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getTibaDiumumkan(state: MutableState<Boolean>): Boolean = state.value
private fun setTibaDiumumkan(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getRerouteTerakhir(state: MutableState<Long>): Long = state.value
private fun setRerouteTerakhir(state: MutableState<Long>, value: Long) { state.value = value }
private fun getKeluarJalurSejak(state: MutableState<Long>): Long = state.value
private fun setKeluarJalurSejak(state: MutableState<Long>, value: Long) { state.value = value }
internal fun getHere(state: MutableState<GeoPoint>): GeoPoint = state.value
private fun getSasaranPos(state: MutableState<GeoPoint>): GeoPoint = state.value
internal fun getSasaranArah(state: MutableState<Double>): Double = state.value
internal fun setSasaranArah(state: MutableState<Double>, value: Double) { state.value = value }
private fun getArahHadap(state: MutableState<Double>): Double = state.value
internal fun setArahHadap(state: MutableState<Double>, value: Double) { state.value = value }
private fun getArahHadapT(state: MutableState<Long>): Long = state.value
internal fun setArahHadapT(state: MutableState<Long>, value: Long) { state.value = value }
private fun getFaseDiucap(state: MutableState<String>): String = state.value
private fun getMemuatRute(state: MutableState<Boolean>): Boolean = state.value
private fun setMemuatRute(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getJarakNow(state: MutableState<Int>): Int = state.value
private fun setJarakNow(state: MutableState<Int>, value: Int) { state.value = value }
private fun getTextToSpeech(state: MutableState<TextToSpeech?>): TextToSpeech? = state.value

fun siapkanPeta(
    storedMap: MutableState<MapLibreMap?>,
    context: Context,
    ikutiSaya: MutableState<Boolean>,
    arrowBmp: Bitmap,
    mapReady: MutableState<Boolean>,
    map: MapLibreMap
) {
    // The map is stored at once, but mapReady stays false until the style callback below has
    // finished.
    storedMap.value = map
    map.uiSettings.let { ui ->
        ui.isRotateGesturesEnabled = true
        ui.isTiltGesturesEnabled = false
    }
    // Only camera moves started by a user gesture switch follow mode off; moves started by code
    // leave ikutiSaya unchanged.
    map.addOnCameraMoveStartedListener { reason ->
        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
            setIkutiSaya(ikutiSaya, false)
        }
    }
    map.uiSettings.let { ui ->
        ui.isLogoEnabled = false
        ui.isAttributionEnabled = false
    }
    // setStyle loads asynchronously and runs this block only when the style is ready, which is why
    // the image, sources and layers are added here.
    map.setStyle(Style.Builder().fromUri(gayaPetaUrl(context))) { style: Style ->
        style.addImage(NAV_I_PANAH, arrowBmp)
        // The route source starts empty; the outline layer is added first, so the 13-wide dark
        // line sits under the 8-wide light one and shows as a border.
        style.addSource(GeoJsonSource(NAV_S_RUTE, navRuteJson(emptyList())))
        style.addLayer(
            LineLayer("nav-lyr-tepi", NAV_S_RUTE).withProperties(
                PropertyFactory.lineColor("#4C1D95"),
                PropertyFactory.lineWidth(13f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            )
        )
        style.addLayer(
            LineLayer("nav-lyr-garis", NAV_S_RUTE).withProperties(
                PropertyFactory.lineColor("#8B5CF6"),
                PropertyFactory.lineWidth(8f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            )
        )
        // The arrow source starts with no position and bearing 0. Its layer rotates the icon by
        // each feature's arah value with rotation aligned to the map, so the arrow keeps its
        // geographic heading as the map turns, and overlap and placement checks are ignored so
        // other symbols never hide it.
        style.addSource(GeoJsonSource(NAV_S_PANAH, navPanahJson(null, 0.0)))
        style.addLayer(
            SymbolLayer("nav-lyr-panah", NAV_S_PANAH).withProperties(
                PropertyFactory.iconImage(NAV_I_PANAH),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconRotate(Expression.get("arah")),
                PropertyFactory.iconSize(1.25f),
                PropertyFactory.iconRotationAlignment("map")
            )
        )
        // Set last, after the image, both sources and all three layers exist, so code that waits
        // for mapReady can update the sources by their ids.
        mapReady.value = true
    }
}

// ── Suara Indonesia ───────────────────────────────────────────────────────────
private fun DisposableEffectScope.setupIndonesianVoice(engine: TextToSpeech): Boolean {
    // setLanguage is tried with id and, if the engine reports missing data or no support, again
    // with in, the older Java code for Indonesian; an exception leaves res null.
    var res = runCatching { engine.setLanguage(Locale("id", "ID")) }.getOrNull()
    if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
        res = runCatching { engine.setLanguage(Locale("in", "ID")) }.getOrNull()
    }
    // LANG_AVAILABLE and the higher country-level results count as success, and only then are the
    // voice, audio and rate settings applied.
    val ok = res != null && res >= TextToSpeech.LANG_AVAILABLE
    if (ok) runCatching {
        // Among installed Indonesian voices the highest quality wins, and at equal quality a
        // network voice ranks first because it scores 1 under the descending sort. If any call
        // here throws, runCatching skips the remaining settings, yet ok is still returned as true.
        engine.voices
            ?.filter {
                val l = it.locale.language.lowercase()
                (l == "id" || l == "in") &&
                    it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
            }
            ?.sortedWith(
                compareByDescending<Voice> { it.quality }
                    .thenByDescending { if (it.isNetworkConnectionRequired) 1 else 0 }
            )
            ?.firstOrNull()
            ?.let { engine.setVoice(it) }
        // Marks the output as navigation guidance speech for the system's audio handling.
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // Rate and pitch sit slightly below the normal 1.0.
        engine.setSpeechRate(0.95f)
        engine.setPitch(0.98f)
    }
    return ok
}

fun DisposableEffectScope.siapkanSuara(
    firstEngineRef: Ref.ObjectRef<TextToSpeech?>,
    ttsReleaseRef:  Ref.ObjectRef<TextToSpeech?>,
    context:        Context,
    ttsRef:         MutableState<TextToSpeech?>,
    ttsLangOkRef:   MutableState<Boolean>,
    status:         Int
) {
    // Takes the first engine's init status. When it succeeded and Indonesian is set up, that
    // engine becomes both the active one and the one to release, and ttsLangOkRef becomes true.
    if (status == TextToSpeech.SUCCESS) {
        val first = firstEngineRef.element
        if (first != null && setupIndonesianVoice(first)) {
            ttsReleaseRef.element = firstEngineRef.element
            ttsRef.value = firstEngineRef.element
            ttsLangOkRef.value = true
            return
        }
    }
    // The first engine can't speak Indonesian: replace it with a fresh default engine
    runCatching { firstEngineRef.element?.shutdown() }
    // The ObjectRef lets the init listener read the engine created by this same constructor call;
    // had the listener fired before assignment, the element would be null and ok false.
    val fallbackRef = Ref.ObjectRef<TextToSpeech?>()
    fallbackRef.element = TextToSpeech(context) { s ->
        val ok = s == TextToSpeech.SUCCESS &&
            fallbackRef.element?.let { setupIndonesianVoice(it) } == true
        // The fallback is published even when initialization or language setup failed, with
        // ttsLangOkRef false, so it can still be released later.
        ttsReleaseRef.element = fallbackRef.element
        ttsRef.value = fallbackRef.element
        ttsLangOkRef.value = ok
    }
}

fun ucap(
    ttsAktifRef: MutableState<Boolean>,
    ttsRef:      MutableState<TextToSpeech?>,
    text: String
) {
    // Speaks only while the enabled flag is on. QUEUE_FLUSH drops anything queued or still
    // speaking, so the newest instruction interrupts the previous one; text passes through
    // bacaIndo first, and a null engine or any error is ignored.
    if (ttsAktifRef.value) runCatching {
        ttsRef.value?.speak(bacaIndo(text), TextToSpeech.QUEUE_FLUSH, null, "rbt")
    }
}

// ── Location updates ───────────────────────────────────────────────────
@android.annotation.SuppressLint("MissingPermission")
private fun DisposableEffectScope.locationEffect(
    context: Context,
    fusedClient: FusedLocationProviderClient,
    locationCallback: LocationCallback
): DisposableEffectResult {
    // High-accuracy fixes are requested every second, with the minimum interval also one second so
    // updates do not arrive faster.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
        .setMinUpdateIntervalMillis(1_000L)
        .build()
    // Updates are registered only if fine location is already granted when the effect starts; a
    // later grant takes effect only after the effect runs again. Callbacks are delivered on the
    // main looper.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
        runCatching {
            fusedClient.requestLocationUpdates(
                request, locationCallback, context.mainLooper
            )
        }
    }
    // This result must be returned from the DisposableEffect so that leaving composition removes
    // the callback; removal errors are ignored.
    return onDispose { runCatching { fusedClient.removeLocationUpdates(locationCallback) } }
}

// GPS for the navigation screen: NavLocationCallback, registered through locationEffect.
fun DisposableEffectScope.pantauLokasi(
    context: Context,
    here: MutableState<GeoPoint?>,
    routePts: MutableState<List<GeoPoint>>,
    sasaranPos: MutableState<GeoPoint?>,
    sasaranArah: MutableState<Double>,
    arahHadap: MutableState<Double>,
    arahHadapT: MutableState<Long>,
    fusedClient: FusedLocationProviderClient
) = locationEffect(context, fusedClient,
    NavLocationCallback(here, routePts, sasaranPos, sasaranArah, arahHadap, arahHadapT))

// Opens the dialer with the entered phone number; failures to start the activity are ignored.
fun RowScope.dialPhone(phone: MutableState<String>, context: Context) {
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call, and
    // NEW_TASK allows starting it from a context that is not an Activity.
    if (phone.value.isNotBlank()) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.value))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/**
 * Setters paired with the getters above; each replaces the whole stored value rather than changing
 * it in place.
 */
private fun setSteps(state: MutableState<List<NavStep>>, list: List<NavStep>) {
    state.value = list
}

private fun setRoutePoints(state: MutableState<List<GeoPoint>>, list: List<GeoPoint>) {
    state.value = list
}

private fun setTargetAddr(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTargetPos(state: MutableState<GeoPoint>, point: GeoPoint) {
    state.value = point
}

private fun setFase(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setErr(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStatus(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setKind(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNavMode(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPasNama(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPhoneNumber(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setHere(state: MutableState<GeoPoint>, point: GeoPoint) {
    state.value = point
}

internal fun setSasaranPos(state: MutableState<GeoPoint>, point: GeoPoint) {
    state.value = point
}

private fun setFaseDiucap(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTextToSpeech(state: MutableState<TextToSpeech>, speech: TextToSpeech) {
    state.value = speech
}

@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown as T
}
