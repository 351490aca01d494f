/*
 * Shows a driver map in Compose by wrapping one MapLibre MapView. When the style loads, it
 * registers three colored circle icons and adds GeoJSON sources and layers, drawn from bottom to
 * top: hotspot glow, route line, pickup, drop, own position, hazards. Small helpers turn each
 * input into a GeoJSON FeatureCollection string. An effect pushes those strings into the matching
 * sources, but only after the style callback has set the ready flag. The same effect moves the
 * camera once, framing the route if there is one and otherwise centering on the driver.
 */
package com.quaronia.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.osmdroid.util.GeoPoint

// Peta vektor MapLibre. Gaya peta dimuat lewat URL; tanpa kunci API apa pun di dalamnya.

// URL gaya peta: terang dan gelap.
const val GAYA_RBT = "https://maps.example/static/peta-gaya.json"
const val GAYA_RBT_GELAP = "https://maps.example/static/peta-gaya-gelap.json"

// Pilih URL gaya sesuai waktu: malam 18:00–05:59 → gelap, selain itu terang.
fun gayaPetaUrl(ctx: Context): String {
    // Reads the hour (0–23) from the device's default calendar, so the style follows local time on
    // the phone.
    val jam = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    // Worked cases: hour 18 or 5 gives the dark style, while hour 6 or 17 gives the light style.
    val gelap = jam >= 18 || jam < 6
    return if (gelap) GAYA_RBT_GELAP else GAYA_RBT
}

// Id sumber & ikon.
private const val S_JEMPUT = "drv-jemput"     // titik / geometri
private const val S_ANTAR = "drv-antar"
private const val S_SAYA = "drv-saya"
private const val S_RUTE = "drv-rute"
private const val S_RAMAI = "drv-ramai"
private const val S_BAHAYA = "drv-bahaya"
/**
 * Image names registered with addImage and referenced by iconImage in the symbol layers.
 */
private const val I_JEMPUT = "drv-ikon-jemput" // ikon bitmap
private const val I_ANTAR = "drv-ikon-antar"
private const val I_SAYA = "drv-ikon-saya"

// Bulatan berbingkai PUTIH dengan isi berwarna.
fun bulatanBitmap(warnaHex: String): Bitmap {
    // A 54×54 px bitmap: white outer circle of radius 25 (27−2) and colored inner circle of radius
    // 18 (27−9), leaving a 7 px white ring. The corners stay transparent.
    val ukuran = 54
    val bmp = Bitmap.createBitmap(ukuran, ukuran, Bitmap.Config.ARGB_8888)
    val cv = Canvas(bmp)
    val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    pt.color = Color.WHITE
    cv.drawCircle(ukuran / 2f, ukuran / 2f, ukuran / 2f - 2f, pt)
    // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
    pt.color = Color.parseColor(warnaHex)
    cv.drawCircle(ukuran / 2f, ukuran / 2f, ukuran / 2f - 9f, pt)
    return bmp
}

// Konversi titik opsional → GeoJSON FeatureCollection kosong/berisi.
private fun titikJson(p: GeoPoint?): String = if (p == null) {
    """{"type":"FeatureCollection","features":[]}"""
} else {
    // GeoJSON stores coordinates as [longitude, latitude], which is the reverse of GeoPoint's
    // order. A null point gives an empty collection instead, so updating the source with it
    // removes the marker.
    JSONObject().apply {
        put("type", "FeatureCollection")
        put("features", JSONArray().put(JSONObject().apply {
            put("type", "Feature")
            put("geometry", JSONObject().apply {
                put("type", "Point")
                put("coordinates", JSONArray().put(p.longitude).put(p.latitude))
            })
            put("properties", JSONObject())
        }))
    }.toString()
}

/**
 * Input pairs are (lat, lon). An empty list still yields one Feature whose LineString has no
 * coordinates.
 */
private fun ruteJson(rute: List<Pair<Double, Double>>): String = JSONObject().apply {
    put("type", "FeatureCollection")
    put("features", JSONArray().put(JSONObject().apply {
        put("type", "Feature")
        put("geometry", JSONObject().apply {
            put("type", "LineString")
            // Each pair is swapped into GeoJSON order, e.g. (3.6, 98.7) becomes [98.7, 3.6].
            val koords = JSONArray(); for ((lat, lon) in rute) koords.put(JSONArray().put(lon).put(lat))
            put("coordinates", koords)
        })
        put("properties", JSONObject())
    }))
}.toString()

// Level keramaian dibawa di properti "level" → dibaca ekspresi gaya peta
// untuk memilih warna — ramai merah, sedang kuning, lainnya ungu.
private fun ramaiJson(hs: List<Hotspot>): String = JSONObject().apply {
    put("type", "FeatureCollection")
    val arr = JSONArray()
    for (h in hs) arr.put(JSONObject().apply {
        put("type", "Feature")
        put("geometry", JSONObject().apply {
            put("type", "Point"); put("coordinates", JSONArray().put(h.lng).put(h.lat))
        })
        // Both level and skor are copied into the properties, but only level is read by a style
        // expression in this file.
        put("properties", JSONObject().put("level", h.level).put("skor", h.skor))
    })
    put("features", arr)
}.toString()

// Poin bahaya live (banjir/jalan-tutup) — berjenis ("kind") → gaya peta mewarnainya
// (biru=banjir, merah=tutup).
private fun bahayaJson(hz: List<Hazard>): String = JSONObject().apply {
    put("type", "FeatureCollection")
    val arr = JSONArray()
    for (z in hz) arr.put(JSONObject().apply {
        put("type", "Feature")
        put("geometry", JSONObject().apply {
            put("type", "Point"); put("coordinates", JSONArray().put(z.lng).put(z.lat))
        })
        // The kind string is compared exactly against the literals in warnaBahaya, so any other
        // value gets the fallback color.
        put("properties", JSONObject().put("kind", z.kind))
    })
    put("features", arr)
}.toString()

/**
 * Peta driver: rute (ungu), titik jemput (ungu) & antar (merah), serta POSISI SENDIRI.
 * [hotspots] = zona yang sedang ramai; [hazards] = titik bahaya live.
 * Lifecycle MapView diurus internal. Kamera membingkai rute (sekali); kalau tak ada
 * rute, memusat ke posisi driver (sekali).
 */
@Composable
fun MapPane(
    modifier: Modifier,
    driverLoc: GeoPoint?,
    route: List<Pair<Double, Double>> = emptyList(),
    pickup: GeoPoint? = null,
    drop: GeoPoint? = null,
    hotspots: List<Hotspot> = emptyList(),
    hazards: List<Hazard> = emptyList(),
) {
    val ctx = LocalContext.current
    // remember keeps one MapView across recompositions. MapLibre.getInstance runs before the view
    // is constructed, and onCreate gets no saved state.
    val mapView = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx).apply { onCreate(null) }
    }
    // Filled in asynchronously by getMapAsync. It stays null until then, and the sync effect
    // returns early while it is null.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Becomes true only at the end of the style callback, once every source and layer exists.
    var siap by remember { mutableStateOf(false) }
    // Together with sudahPusat, this makes each camera move happen at most once while the
    // composable stays in composition.
    var sudahBingkai by remember { mutableStateOf(false) }
    var sudahPusat by remember { mutableStateOf(false) }

    // Starts the map when the composable enters composition and tears it down in reverse order
    // when it leaves. The lifecycle follows the composition, not the host screen.
    DisposableEffect(Unit) {
        mapView.onStart(); mapView.onResume()
        onDispose { mapView.onPause(); mapView.onStop(); mapView.onDestroy() }
    }

    AndroidView(
        modifier = modifier.clip(RoundedCornerShape(16.dp)),
        factory = {
            mapView.getMapAsync { m ->
                map = m
                m.uiSettings.isRotateGesturesEnabled = true
                m.uiSettings.isTiltGesturesEnabled = false
                m.uiSettings.isLogoEnabled = false            // logo disembunyikan
                // Sets a fixed starting view at zoom 14, which stays until the sync effect moves
                // the camera.
                m.cameraPosition = CameraPosition.Builder().target(LatLng(3.5952, 98.6722)).zoom(14.0).build()
                // Layers added later draw on top, so the order of addLayer calls below is the
                // visual stacking order.
                m.setStyle(Style.Builder().fromUri(gayaPetaUrl(ctx))) { st ->
                    // Ikon bitmap (bulatan berbingkai putih 54px).
                    st.addImage(I_JEMPUT, bulatanBitmap("#9333EA"))   // UNGU = jemput
                    st.addImage(I_ANTAR, bulatanBitmap("#D64545"))    // MERAH = antar
                    st.addImage(I_SAYA, bulatanBitmap("#7C3AED"))

                    // Glow keramaian (sumber + lapisan pertama = paling bawah). Warna per level
                    // (ramai/sedang/lainnya). Lapisan paling bawah → rute/marker tetap di atas.
                    st.addSource(GeoJsonSource(S_RAMAI, ramaiJson(emptyList())))
                    // level "ramai" is colored red and "sedang" amber. Any other value, or a
                    // missing property, falls through to the last color.
                    val warnaRamai = Expression.match(
                        Expression.get("level"),
                        Expression.literal("ramai"), Expression.color(Color.parseColor("#EF4444")),
                        Expression.literal("sedang"), Expression.color(Color.parseColor("#F59E0B")),
                        Expression.color(Color.parseColor("#A78BFA")),
                    )
                    // The radius interpolates linearly with zoom. At zoom 12.5 it is halfway
                    // between 14 and 30, i.e. 22 px. Below zoom 11 it stays 14, and above 16 it
                    // stays 52.
                    st.addLayer(
                        CircleLayer("drv-lyr-ramai", S_RAMAI).withProperties(
                            PropertyFactory.circleColor(warnaRamai),
                            PropertyFactory.circleOpacity(0.28f),
                            PropertyFactory.circleRadius(
                                Expression.interpolate(
                                    Expression.linear(), Expression.zoom(),
                                    Expression.stop(11, Expression.literal(14f)),
                                    Expression.stop(14, Expression.literal(30f)),
                                    Expression.stop(16, Expression.literal(52f)),
                                )
                            ),
                            PropertyFactory.circleBlur(0.6f),
                        )
                    )

                    // Rute (garis ungu tebal).
                    st.addSource(GeoJsonSource(S_RUTE, ruteJson(emptyList())))
                    // The route source starts empty and is filled by the sync effect.
                    st.addLayer(
                        LineLayer("drv-lyr-rute", S_RUTE).withProperties(
                            PropertyFactory.lineColor("#7C3AED"),
                            PropertyFactory.lineWidth(6f),
                            PropertyFactory.lineCap("round"),
                            PropertyFactory.lineJoin("round"),
                        )
                    )

                    // Titik jemput (ungu) / antar (merah) / posisi saya.
                    listOf(
                        Triple(S_JEMPUT, "drv-lyr-jemput", I_JEMPUT),
                        Triple(S_ANTAR, "drv-lyr-antar", I_ANTAR),
                        Triple(S_SAYA, "drv-lyr-saya", I_SAYA),
                    ).forEach { (src, lyr, ikon) ->
                        st.addSource(GeoJsonSource(src, titikJson(null)))
                        // Allowing overlap and ignoring placement keeps markers visible even when
                        // they collide with each other or with style labels. Each of the three
                        // sources starts as an empty collection.
                        st.addLayer(
                            SymbolLayer(lyr, src).withProperties(
                                PropertyFactory.iconImage(ikon),
                                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                                PropertyFactory.iconAllowOverlap(true),
                                PropertyFactory.iconIgnorePlacement(true),
                            )
                        )
                    }

                    // Peringatan BAHAYA live (banjir/jalan-tutup) — lapisan paling atas.
                    // Warna = JENIS-nya: biru=banjir, merah=jalan-tutup, lainnya oranye.
                    // Bergaris putih agar tetap terlihat.
                    st.addSource(GeoJsonSource(S_BAHAYA, bahayaJson(emptyList())))
                    // Same matching scheme as warnaRamai, keyed on the kind property.
                    val warnaBahaya = Expression.match(
                        Expression.get("kind"),
                        Expression.literal("banjir"), Expression.color(Color.parseColor("#2563EB")),   // biru = banjir
                        Expression.literal("tutup"), Expression.color(Color.parseColor("#DC2626")),    // merah = ditutup
                        Expression.color(Color.parseColor("#EA580C")),            // default oranye
                    )
                    st.addLayer(
                        CircleLayer("drv-lyr-bahaya", S_BAHAYA).withProperties(
                            PropertyFactory.circleColor(warnaBahaya),
                            PropertyFactory.circleRadius(9f),
                            PropertyFactory.circleStrokeWidth(2.5f),
                            PropertyFactory.circleStrokeColor("#FFFFFF"),
                        )
                    )
                    // Set last, so the sync effect never looks up sources before they are added.
                    // Because siap is an effect key, this change restarts the effect with the
                    // current inputs.
                    siap = true
                }
            }
            mapView
        },
    )

    // Sinkronkan geometri tiap kali berubah, setelah gaya siap.
    LaunchedEffect(siap, driverLoc, route, pickup, drop, hotspots, hazards) {
        // The keys are compared with equals, so a new list with the same contents does not restart
        // this block.
        val m = map ?: return@LaunchedEffect
        m.style ?: return@LaunchedEffect
        if (!siap) return@LaunchedEffect
        (m.style?.getSourceAs<GeoJsonSource>(S_RAMAI))?.setGeoJson(ramaiJson(hotspots))
        (m.style?.getSourceAs<GeoJsonSource>(S_BAHAYA))?.setGeoJson(bahayaJson(hazards))
        (m.style?.getSourceAs<GeoJsonSource>(S_RUTE))?.setGeoJson(ruteJson(route))
        (m.style?.getSourceAs<GeoJsonSource>(S_JEMPUT))?.setGeoJson(titikJson(pickup))
        (m.style?.getSourceAs<GeoJsonSource>(S_ANTAR))?.setGeoJson(titikJson(drop))
        (m.style?.getSourceAs<GeoJsonSource>(S_SAYA))?.setGeoJson(titikJson(driverLoc))

        // The bounds points are pickup, drop, driver position and every route point. Each route
        // Pair is read as (first = lat, second = lon).
        val titik = buildList {
            pickup?.let { add(LatLng(it.latitude, it.longitude)) }
            drop?.let { add(LatLng(it.latitude, it.longitude)) }
            driverLoc?.let { add(LatLng(it.latitude, it.longitude)) }
            route.forEach { add(LatLng(it.first, it.second)) }
        }
        // Framing needs a route and at least two points. For example, a one-point route with no
        // markers gives size 1 and falls through to the centering branch.
        if (route.isNotEmpty() && titik.size >= 2) {
            if (!sudahBingkai) {
                try {
                    // Eases to the bounds with 70 px padding over 600 ms.
                    m.easeCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(titik).build(), 70), 600)
                    // If building the bounds or the camera update throws, the flag stays false and
                    // the next effect run tries again.
                    sudahBingkai = true
                } catch (e: Exception) {}
            }
        } else if (driverLoc != null && !sudahPusat) {
            // Centers on the driver at zoom 15 over 500 ms. Because the two flags are independent,
            // a route that arrives after centering is still framed once.
            m.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(driverLoc.latitude, driverLoc.longitude), 15.0), 500)
            sudahPusat = true
        }
    }
}
