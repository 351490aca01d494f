package com.quaronia.driver

import android.speech.tts.TextToSpeech
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.osmdroid.util.GeoPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A plain top-level variable, not Compose state, so writing it never restarts the effects keyed on
 * it. They see a new value only when another key changes, and every NavScreen shares it.
 */
private var idxTerpilih = 0   // indeks titik rute terdekat

@Composable
fun NavScreen(orderId: Int, onClose: () -> Unit) {
 val ctx = LocalContext.current
 val scope = rememberCoroutineScope()
 val client = remember { LocationServices.getFusedLocationProviderClient(ctx) }

 val routeSteps = remember { mutableStateOf(emptyList<NavStep>()) }
 val routePts = remember { mutableStateOf(emptyList<GeoPoint>()) }
 val stepIdx = remember { mutableStateOf(0) }
 val etaMin = remember { mutableStateOf(0) }
 val sisaKm = remember { mutableStateOf(0.0) }
 val targetAddr = remember { mutableStateOf("") }
 val targetPos = remember { mutableStateOf<GeoPoint?>(null) }
 val fase = remember { mutableStateOf("pickup") }
 val suaraOn = remember { mutableStateOf(true) }
 val suaraAda = remember { mutableStateOf(true) }
 val err = remember { mutableStateOf("") }
 val reroute = remember { mutableStateOf(0) }
 val diucapkan = remember { mutableStateOf(-1) }
 val ikutiSaya = remember { mutableStateOf(true) }
 val status = remember { mutableStateOf("") }
 val kind = remember { mutableStateOf("") }
 val navMode = remember { mutableStateOf("") }
 val pasNama = remember { mutableStateOf("Penumpang") }
 val pasHp = remember { mutableStateOf("") }
 val tampilDialog = remember { mutableStateOf(false) }
 val tampilKonfirmasi = remember { mutableStateOf(false) }
 val tibaDiumumkan = remember { mutableStateOf(false) }
 val rerouteTerakhir = remember { mutableStateOf(0L) }
 val keluarJalurSejak = remember { mutableStateOf(0L) }
 val here = remember { mutableStateOf<GeoPoint?>(null) }
 val sasaranPos = remember { mutableStateOf<GeoPoint?>(null) }
 val sasaranArah = remember { mutableStateOf(0.0) }
 val arahHadap = remember { mutableStateOf(-1.0) }
 val arahHadapT = remember { mutableStateOf(0L) }
 val faseDiucap = remember { mutableStateOf("") }
 val memuatRute = remember { mutableStateOf(false) }
 val jarakNow = remember { mutableStateOf(0) }

 // MapLibre: init SDK + MapView sekali, dipakai ulang
 val mv = remember {
  MapLibre.getInstance(ctx)
  // remember keeps one MapView across recompositions, so onCreate runs once.
  MapView(ctx).also { it.onCreate(null) }
 }
 val peta = remember { mutableStateOf<MapLibreMap?>(null) }
 val gayaSiap = remember { mutableStateOf(false) }
 val bmpPanah = remember { buatPanah() }

 DisposableEffect(Unit) {
  mv.onStart(); mv.onResume()
  mv.getMapAsync { mp -> siapkanPeta(peta, ctx, ikutiSaya, bmpPanah, gayaSiap, mp) }
  onDispose { mv.onPause(); mv.onStop() }
 }

 // TTS dengan engine Google
 val tts = remember { mutableStateOf<TextToSpeech?>(null) }
 DisposableEffect(Unit) {
  var aktif: TextToSpeech? = null
  var mesin: TextToSpeech? = null
  // mesin is declared first so the init listener can pass the engine it belongs to.
  mesin = TextToSpeech(ctx, { st ->
   aktif = siapkanSuara(mesin, ctx, tts, suaraAda, st)
  }, "com.google.android.tts")
  // Only the engine that siapkanSuara returned is shut down.
  onDispose { aktif?.shutdown() }
 }

 // Lokasi GPS
 DisposableEffect(Unit) { pantauLokasi(ctx, here, routePts, sasaranPos, sasaranArah, arahHadap, arahHadapT, client) }

 // Garis rute: dari posisi (ditempel ke rute bila dekat) ke sisa rute; tanpa rute → garis lurus ke target
 LaunchedEffect(gayaSiap.value, routePts.value, here.value, targetPos.value) {
  val map = peta.value ?: return@LaunchedEffect
  val st = map.style ?: return@LaunchedEffect
  if (!gayaSiap.value) return@LaunchedEffect
  val titik = here.value
  val garis = if (routePts.value.size >= 2 && titik != null) {
   val s = snapKeRute(routePts.value, titik, idxTerpilih)
   // Within 80 m, the drawn line starts from the snapped point instead of the raw fix.
   val dekat = s != null && meters(titik.latitude, titik.longitude, s.first.latitude, s.first.longitude) < 80.0
   // Only points after idxTerpilih remain. If it is the last index, the list is empty and the line
   // falls back to the start plus the route's final point.
   val sisa = if (idxTerpilih + 1 <= routePts.value.size)
    routePts.value.subList((idxTerpilih + 1).coerceIn(0, routePts.value.size), routePts.value.size) else emptyList<GeoPoint>()
   val awal = if (dekat) s!!.first else titik
   (listOf(awal) + sisa).let { if (it.size >= 2) it else listOf(awal, routePts.value.last()) }
  } else if (routePts.value.size >= 2) routePts.value else {
   val tgt = targetPos.value
   if (titik != null && tgt != null) listOf(titik, tgt) else emptyList<GeoPoint>()
  }
  st.getSourceAs<GeoJsonSource>("nav-rute")?.setGeoJson(navRuteJson(garis))
 }

 // Animasi panah ~30fps + kamera mengikuti saat ikutiSaya aktif
 LaunchedEffect(Unit) {
  var sudahKamera = false; var sudahBumi = false
  val lerpT = 0.14   // faktor interpolasi posisi per frame
  val lerpA = 0.11   // faktor interpolasi arah per frame
  var ltPanah: GeoPoint? = null; var arahPanah = 0.0
  while (true) {
   delay(33)
   // Switching follow mode clears the other flag. Re-entering follow sets tilt 45 and zoom 17.5
   // once, then keeps the user's tilt and zoom; leaving it eases to a flat north-up view once.
   if (ikutiSaya.value) sudahBumi = false else sudahKamera = false
   sasaranPos.value?.let { sas ->
      if (ltPanah == null) { arahPanah = sasaranArah.value; ltPanah = sas }
      // Each 33 ms frame closes 14 % of the gap. After 15 frames (about 0.5 s), 0.86^15 ≈ 10 % of
      // the gap remains.
      ltPanah = GeoPoint(
        ltPanah!!.latitude + (sas.latitude - ltPanah!!.latitude) * lerpT,
        ltPanah!!.longitude + (sas.longitude - ltPanah!!.longitude) * lerpT)
      // Takes the shortest turn. Heading 350 toward 10 gives d = -340, wrapped to 20, so the arrow
      // becomes (350 + 20 × 0.11 + 360) % 360 = 352.2.
      var d = sasaranArah.value - arahPanah
      while (d > 180) d -= 360; while (d < -180) d += 360
      arahPanah = (arahPanah + d * lerpA + 360) % 360
      val mp = peta.value ?: return@let
      val stl = mp.style ?: return@let
      if (!gayaSiap.value) return@let   // gaya belum siap → panah & kamera diam dulu
      (stl.getSourceAs<GeoJsonSource>("nav-panah"))?.setGeoJson(navPanahJson(ltPanah!!, arahPanah))
      if (ikutiSaya.value) {
         val kam = mp.cameraPosition
         if (!sudahKamera) { mp.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(ltPanah!!.latitude, ltPanah!!.longitude)).bearing(arahPanah).tilt(45.0).zoom(17.5).build())); sudahKamera = true }
         else mp.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(ltPanah!!.latitude, ltPanah!!.longitude)).bearing(arahPanah).tilt(kam.tilt).zoom(kam.zoom).build()))
      } else if (!sudahBumi) { mp.easeCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().bearing(0.0).tilt(0.0).build()), 400); sudahBumi = true }
   }
  }
 }

 // Rute + fase dari server: dimuat saat posisi pertama tersedia dan tiap reroute
 LaunchedEffect(reroute.value, here.value != null) {
  here.value?.let { drv ->
   memuatRute.value = true
   try {
    // Arah hadap hanya dikirim bila masih baru (< 8 detik)
    var h: Double? = null
    // A heading is sent only if one was recorded (arahHadap starts at -1) and it is under 8 s old.
    if (arahHadap.value >= 0 && System.currentTimeMillis() - arahHadapT.value < 8000) h = arahHadap.value
    val j = Api.nav(ctx, orderId, drv.latitude, drv.longitude, h)
    fase.value = j.optString("phase", "pickup")
    etaMin.value = j.optInt("eta_min")
    sisaKm.value = j.optDouble("km", 0.0)
    navMode.value = j.optString("nav_mode", "")
    targetAddr.value = j.optJSONObject("target")?.optString("addr", "") ?: ""
    j.optJSONObject("target")?.let { t ->
      val la = t.optDouble("lat", Double.NaN); val ln = t.optDouble("lng", Double.NaN)
      if (!la.isNaN() && !ln.isNaN()) targetPos.value = GeoPoint(la, ln)
     }
    j.optJSONObject("order")?.let { o ->
     status.value = o.optString("status"); kind.value = o.optString("kind")
     o.optJSONObject("passenger")?.let { pa -> pasNama.value = pa.optString("name", "Penumpang"); pasHp.value = pa.optString("phone", "") }
    }
    val arr = j.optJSONArray("steps")
    val list = mutableListOf<NavStep>()
    if (arr != null) for (k in 0 until arr.length()) { val s = arr.getJSONObject(k)
     list.add(NavStep(s.optString("text"), s.optInt("dist"), s.optDouble("lat", 0.0), s.optDouble("lng", 0.0), s.optString("mod"), s.optInt("idx", -1))) }
    routeSteps.value = list
    stepIdx.value = 0
    diucapkan.value = -1
    val pts = mutableListOf<GeoPoint>()
    j.optJSONObject("geometry")?.optJSONArray("coordinates")?.let { ca ->
     for (k in 0 until ca.length()) { val p = ca.getJSONArray(k); pts.add(GeoPoint(p.getDouble(1), p.getDouble(0))) }
    }
    routePts.value = pts; idxTerpilih = 0
    err.value = ""
    // Announced once per phase, and only when the response has steps.
    if (list.isNotEmpty() && faseDiucap.value != fase.value) {
     faseDiucap.value = fase.value
     ucap(suaraOn, tts, if (fase.value == "pickup")
       "Rute siap. Kita menuju titik penjemputan, hati-hati di jalan"
     else "Rute siap. Mengantar penumpang ke tujuan")
    }
   } catch (e: Exception) { err.value = e.message ?: "Gagal memuat rute" }
   finally { memuatRute.value = false }
  }
 }

 // Pantau posisi → langkah aktif, ucapan jarak, deteksi keluar jalur, tiba
 LaunchedEffect(here.value, routeSteps.value, idxTerpilih) {
  val drv = here.value ?: return@LaunchedEffect
  if (routeSteps.value.isEmpty()) return@LaunchedEffect
  val steps = routeSteps.value
    // Bila server memberi indeks segmen, langkah dipilih dari idxTerpilih; bila tidak, maju saat dekat
    val adaIdx = steps.any { it.idx >= 0 }
    // With server indices, the active step is the first whose idx is past idxTerpilih + 1; if none
    // is, it is the last step.
    val idxSrv = if (adaIdx) ((steps.indexOfFirst { it.idx > idxTerpilih + 1 }).let { if (it < 0) steps.size - 1 else it }) else stepIdx.value
    if (idxSrv != stepIdx.value) { stepIdx.value = idxSrv; diucapkan.value = -1 }
    val s = steps.getOrNull(stepIdx.value) ?: return@LaunchedEffect
  val d = meters(drv.latitude, drv.longitude, s.lat, s.lng).toInt()
     jarakNow.value = d
     // Ucapkan sekali per langkah di 1–200 m
  if (d in 1..200 && diucapkan.value != stepIdx.value) { ucap(suaraOn, tts, kalimatPandu(s.text, d)); diucapkan.value = stepIdx.value }
     // Without server indices, steps advance by proximity, within 28 m, and never past the last
     // step.
     if (!adaIdx && d < 28 && stepIdx.value < steps.size - 1) {
      stepIdx.value++; steps.getOrNull(stepIdx.value)?.let { ucap(suaraOn, tts, it.text) }
     }
  if (routePts.value.size > 1) {
   val dev = snapKeRute(routePts.value, drv, idxTerpilih)?.first?.let { snap ->
     meters(drv.latitude, drv.longitude, snap.latitude, snap.longitude)
   } ?: routePts.value.minOf { meters(drv.latitude, drv.longitude, it.latitude, it.longitude) }
   val now = System.currentTimeMillis()
   // Off-route means more than 40 m from the route. A reroute needs this to last over 2 s and the
   // previous reroute to be over 7 s old. Incrementing reroute restarts the route-loading effect.
   if (dev > 40) {
        if (keluarJalurSejak.value == 0L) keluarJalurSejak.value = now
     // Keluar jalur > 2 dtk dan reroute terakhir > 7 dtk lalu → minta rute baru
     if (now - keluarJalurSejak.value > 2000 && now - rerouteTerakhir.value > 7000) {
      rerouteTerakhir.value = now; keluarJalurSejak.value = 0
      ucap(suaraOn, tts, "Anda mengambil jalan alternatif")
      reroute.value++
     }
   } else keluarJalurSejak.value = 0
  }
  // Pengumuman tiba di titik akhir
     val akhir = steps.lastOrNull()
     if (akhir != null) {
      val dak = meters(drv.latitude, drv.longitude, akhir.lat, akhir.lng)
      // Arrival is announced within 60 m and re-armed only beyond 150 m, so jitter around one
      // radius cannot repeat it.
      if (dak <= 60 && !tibaDiumumkan.value) {
   tibaDiumumkan.value = true
         ucap(suaraOn, tts, if (fase.value == "pickup") "Anda sudah sampai di titik penjemputan" else "Anda sudah sampai di tujuan")
     }
        if (dak > 150) tibaDiumumkan.value = false   // direset
     }
 }

 // Sisa jarak & ETA dihitung dari posisi di sepanjang rute
 LaunchedEffect(here.value, routePts.value) {
  val drv = here.value ?: return@LaunchedEffect
  val pts = routePts.value
  if (pts.size < 2) return@LaunchedEffect
  var sisa = 0.0
  // Clamped so pts[ki + 1] always exists. The remaining distance is driver to pts[ki + 1] plus
  // every later segment.
  val ki = idxTerpilih.coerceIn(0, pts.size - 2)
  sisa += meters(drv.latitude, drv.longitude, pts[ki + 1].latitude, pts[ki + 1].longitude)
  for (i in ki + 1 until pts.size - 1) sisa += meters(pts[i].latitude, pts[i].longitude, pts[i + 1].latitude, pts[i + 1].longitude)
  val kmReal = sisa / 1000.0
  // Truncates rather than rounds: 3.4567 km becomes 345, then 3.45.
  sisaKm.value = (100 * kmReal).toInt() / 100.0   // 2 desimal
  // ETA: 22 km/j ditambah 25 %
  etaMin.value = maxOf(1, (kmReal / 22.0 * 60 * 1.25).toInt())
 }

 BackHandler { onClose() }

 val langkah = routeSteps.value.getOrNull(stepIdx.value)
 val jam = remember(etaMin.value) {
  // Recomputed only when etaMin changes, not as the clock advances.
  SimpleDateFormat("HH:mm", Locale("id")).format(Date(System.currentTimeMillis() + etaMin.value * 60_000L))
 }

 Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF14101C)) {
  NavKonten(mv, orderId, langkah, memuatRute, jarakNow, err, suaraOn, tts, suaraAda, routeSteps, stepIdx,
   ikutiSaya, targetPos, ctx, scope, onClose, jam, etaMin, sisaKm, navMode, fase, targetAddr, pasNama, pasHp,
   tampilKonfirmasi, status, kind, tampilDialog, tibaDiumumkan, reroute)
 }
}
