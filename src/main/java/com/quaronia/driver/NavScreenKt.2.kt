package com.quaronia.driver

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
import org.osmdroid.util.GeoPoint

// Getters and setters for NavScreen's remembered states
private fun navScreenLambda2(state: MutableState<List<NavStep>>): List<NavStep> = state.value
internal fun navScreenLambda5(state: MutableState<List<GeoPoint>>): List<GeoPoint> = state.value
private fun navScreenLambda8(state: MutableState<Int>): Int = state.value
private fun navScreenLambda9(state: MutableState<Int>, value: Int) { state.value = value }
private fun navScreenLambda11(state: MutableState<Int>): Int = state.value
private fun navScreenLambda12(state: MutableState<Int>, value: Int) { state.value = value }
private fun navScreenLambda14(state: MutableState<Double>): Double = state.value
private fun navScreenLambda15(state: MutableState<Double>, value: Double) { state.value = value }
private fun navScreenLambda17(state: MutableState<String>): String = state.value
private fun navScreenLambda20(state: MutableState<GeoPoint>): GeoPoint = state.value
private fun navScreenLambda23(state: MutableState<String>): String = state.value
private fun navScreenLambda26(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda27(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda29(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda30(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda32(state: MutableState<String>): String = state.value
private fun navScreenLambda35(state: MutableState<Int>): Int = state.value
private fun navScreenLambda36(state: MutableState<Int>, value: Int) { state.value = value }
private fun navScreenLambda38(state: MutableState<Int>): Int = state.value
private fun navScreenLambda39(state: MutableState<Int>, value: Int) { state.value = value }
private fun navScreenLambda41(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda42(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda44(state: MutableState<String>): String = state.value
private fun navScreenLambda47(state: MutableState<String>): String = state.value
private fun navScreenLambda50(state: MutableState<String>): String = state.value
private fun navScreenLambda53(state: MutableState<String>): String = state.value
private fun navScreenLambda56(state: MutableState<String>): String = state.value
private fun navScreenLambda59(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda60(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda62(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda63(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda65(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda66(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda68(state: MutableState<Long>): Long = state.value
private fun navScreenLambda69(state: MutableState<Long>, value: Long) { state.value = value }
private fun navScreenLambda71(state: MutableState<Long>): Long = state.value
private fun navScreenLambda72(state: MutableState<Long>, value: Long) { state.value = value }
internal fun navScreenLambda74(state: MutableState<GeoPoint>): GeoPoint = state.value
private fun navScreenLambda77(state: MutableState<GeoPoint>): GeoPoint = state.value
internal fun navScreenLambda80(state: MutableState<Double>): Double = state.value
internal fun navScreenLambda81(state: MutableState<Double>, value: Double) { state.value = value }
private fun navScreenLambda83(state: MutableState<Double>): Double = state.value
internal fun navScreenLambda84(state: MutableState<Double>, value: Double) { state.value = value }
private fun navScreenLambda86(state: MutableState<Long>): Long = state.value
internal fun navScreenLambda87(state: MutableState<Long>, value: Long) { state.value = value }
private fun navScreenLambda89(state: MutableState<String>): String = state.value
private fun navScreenLambda92(state: MutableState<Boolean>): Boolean = state.value
private fun navScreenLambda93(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun navScreenLambda95(state: MutableState<Int>): Int = state.value
private fun navScreenLambda96(state: MutableState<Int>, value: Int) { state.value = value }
private fun navScreenLambda103(state: MutableState<TextToSpeech?>): TextToSpeech? = state.value

private fun setupMap(
    storedMap: MutableState<MapLibreMap?>,
    context: Context,
    navSatelitRef: MutableState<Boolean>,
    arrowBmp: Bitmap,
    mapReady: MutableState<Boolean>,
    map: MapLibreMap
) {
    // The map is stored before its style loads, so it can be non-null while mapReady is still
    // false.
    storedMap.value = map
    map.uiSettings.let { ui ->
        ui.isRotateGesturesEnabled = true
        ui.isTiltGesturesEnabled = false
    }
    // Only a user gesture turns this flag off. Camera moves made by the app leave it as it is.
    map.addOnCameraMoveStartedListener { reason ->
        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
            navScreenLambda42(navSatelitRef, false)
        }
    }
    map.uiSettings.let { ui ->
        ui.isLogoEnabled = false
        ui.isAttributionEnabled = false
    }
    // The style loads asynchronously. Sources and layers must exist before mapReady becomes true,
    // because route and arrow updates look them up by these ids.
    map.setStyle(Style.Builder().fromUri(gayaPetaUrl(context))) { style: Style ->
        style.addImage("nav-ikon-panah", arrowBmp)
        style.addSource(GeoJsonSource("nav-rute", navRuteJson(emptyList())))
        // The wide dark line is added first so the narrower light line drawn over it leaves an
        // outline.
        style.addLayer(
            LineLayer("nav-lyr-tepi", "nav-rute").withProperties(
                PropertyFactory.lineColor("#4C1D95"),
                PropertyFactory.lineWidth(13f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            )
        )
        style.addLayer(
            LineLayer("nav-lyr-garis", "nav-rute").withProperties(
                PropertyFactory.lineColor("#8B5CF6"),
                PropertyFactory.lineWidth(8f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            )
        )
        // Starts with no position. The arrow layer is added last so it draws above the route.
        style.addSource(GeoJsonSource("nav-panah", navPanahJson(null, 0.0)))
        style.addLayer(
            SymbolLayer("nav-lyr-panah", "nav-panah").withProperties(
                PropertyFactory.iconImage("nav-ikon-panah"),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconRotate(Expression.get("arah")),
                PropertyFactory.iconSize(1.25f),
                PropertyFactory.iconRotationAlignment("map")
            )
        )
        mapReady.value = true
    }
}

// ── Suara Indonesia ───────────────────────────────────────────────────────────
private fun DisposableEffectScope.setupIndonesianVoice(engine: TextToSpeech): Boolean {
    // If setLanguage throws, res becomes null and counts as a failure below.
    var res = runCatching { engine.setLanguage(Locale("id", "ID")) }.getOrNull()
    // "in" is the legacy ISO code for Indonesian, and some engines only accept that form.
    if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
        res = runCatching { engine.setLanguage(Locale("in", "ID")) }.getOrNull()
    }
    // LANG_AVAILABLE is the lowest success code; the country and variant results are higher, so
    // ">=" accepts all three.
    val ok = res != null && res >= TextToSpeech.LANG_AVAILABLE
    if (ok) runCatching {
        // Voices that are not installed are skipped. Among the rest, the best quality wins, and
        // network voices win ties. If no voice matches, the engine keeps its default voice.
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
        // Navigation-guidance usage lets the system treat speech as route prompts, not as media.
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        engine.setSpeechRate(0.95f)
        engine.setPitch(0.98f)
    }
    return ok
}

private fun DisposableEffectScope.ttsInit(
    firstEngineRef: Ref.ObjectRef<TextToSpeech?>,
    ttsReleaseRef:  Ref.ObjectRef<TextToSpeech?>,
    context:        Context,
    ttsRef:         MutableState<TextToSpeech?>,
    ttsLangOkRef:   MutableState<Boolean>,
    status:         Int
) {
    if (status == TextToSpeech.SUCCESS) {
        val first = firstEngineRef.element
        // On success this engine is kept, and ttsReleaseRef points at it so whoever releases TTS
        // shuts down the engine that is actually in use.
        if (first != null && setupIndonesianVoice(first)) {
            ttsReleaseRef.element = firstEngineRef.element
            ttsRef.value = firstEngineRef.element
            ttsLangOkRef.value = true
            return
        }
    }
    // The first engine can't speak Indonesian: replace it with a fresh default engine
    runCatching { firstEngineRef.element?.shutdown() }
    val fallbackRef = Ref.ObjectRef<TextToSpeech?>()
    // The listener reads fallbackRef instead of capturing the engine, because the engine is not
    // assigned yet while its constructor runs.
    fallbackRef.element = TextToSpeech(context) { s ->
        val ok = s == TextToSpeech.SUCCESS &&
            fallbackRef.element?.let { setupIndonesianVoice(it) } == true
        // The fallback is published even when Indonesian failed, so ttsRef is non-null and
        // ttsLangOkRef tells callers whether the language is usable.
        ttsReleaseRef.element = fallbackRef.element
        ttsRef.value = fallbackRef.element
        ttsLangOkRef.value = ok
    }
}

private fun speakIfEnabled(
    ttsAktifRef: MutableState<Boolean>,
    ttsRef:      MutableState<TextToSpeech?>,
    text: String
) {
    if (ttsAktifRef.value) runCatching {
        // QUEUE_FLUSH drops any unfinished utterance, so only the latest instruction is heard. A
        // null engine or a failing speak call stays silent.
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
    // Updates are requested every 1 s, and the minimum interval of 1 s stops faster batched
    // deliveries.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
        .setMinUpdateIntervalMillis(1_000L)
        .build()
    // Without fine-location permission nothing is requested, and the screen gets no positions.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
        runCatching {
            fusedClient.requestLocationUpdates(
                request, locationCallback, context.mainLooper
            )
        }
    }
    // Removal runs on dispose even when no request was made, and any error from it is ignored.
    return onDispose { runCatching { fusedClient.removeLocationUpdates(locationCallback) } }
}
