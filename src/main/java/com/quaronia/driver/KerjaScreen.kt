/*
 * Runs the driver's work tab. While composed, it tracks the device location and refetches hotspots
 * and hazards whenever the location changes. It fetches the job list once, and repeats every five
 * seconds while online. The first waiting job not yet skipped becomes the offer card, and the
 * first accepted, arrived or ontrip job becomes the active order. Writing that order's id to
 * navOrderId switches the app to navigation. GO changes online status on the server first, then
 * updates the stored flag, local state and background location service.
 */
package com.quaronia.driver

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

// Jenis gangguan yang bisa dilaporkan; peta mewarnai banjir biru, tutup merah, lainnya oranye.
val JENIS_BAHAYA = listOf("banjir" to "Banjir", "tutup" to "Jalan tutup", "macet" to "Macet", "kecelakaan" to "Kecelakaan")

/**
 * Builds a map point from an object's lat and lng; a null object gives null, and a missing key
 * becomes NaN through optDouble.
 */
private fun titik(o: JSONObject?) = o?.let { GeoPoint(it.optDouble("lat"), it.optDouble("lng")) }

// Layar Kerja: peta, GO online/offline, tawaran order, lapor bahaya, SOS, persetujuan lokasi.
@Composable
fun KerjaScreen(navOrderId: MutableState<Int>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val fused = remember { LocationServices.getFusedLocationProviderClient(ctx) }
    val driverLoc = remember { mutableStateOf<GeoPoint?>(null) }
    // Starts from the stored flag, so the button label and the polling loop match the last saved
    // state when the tab opens.
    val online = remember { mutableStateOf(Session.online(ctx)) }
    val jobs = remember { mutableStateOf(emptyList<JSONObject>()) }
    val offer = remember { mutableStateOf<JSONObject?>(null) }
    // Ids the driver skipped; they are not offered again while this screen stays composed.
    val dilewati = remember { mutableStateOf(setOf<Int>()) }
    val hotspots = remember { mutableStateOf(emptyList<Hotspot>()) }
    val saran = remember { mutableStateOf<JSONObject?>(null) }
    val hazards = remember { mutableStateOf(emptyList<Hazard>()) }
    val dekatBahaya = remember { mutableStateOf<JSONObject?>(null) }
    val consentTampil = remember { mutableStateOf(false) }
    val sosTampil = remember { mutableStateOf(false) }
    val sosKirim = remember { mutableStateOf(false) }
    val sosSukses = remember { mutableStateOf(false) }

    // Requests updates every 3 s only if fine location is already granted; without it driverLoc
    // stays null. The returned disposable holds the client and callback, so leaving composition
    // can remove the updates.
    DisposableEffect(Unit) {
        val cb = KerjaLocationCallback(driverLoc)
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fused.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3_000L).build(), cb, ctx.mainLooper)
        }
        KerjaLocationDisposable(fused, cb)
    }
    // Dialog persetujuan selama server belum pernah menerima jawaban
    LaunchedEffect(Unit) {
        // isNull is true for a missing key and for JSON null alike, so either shows the dialog; a
        // failed request leaves it hidden.
        runCatching { Api.me(ctx) }.onSuccess { consentTampil.value = it.isNull("location_consent") }
    }
    // Reruns on each new location and cancels a fetch still running; before the first fix it runs
    // once with null coordinates. Each result is a pair: hotspots with an optional suggestion, and
    // hazards with an optional nearby warning.
    LaunchedEffect(driverLoc.value) {
        val p = driverLoc.value
        runCatching { Api.hotspots(ctx, p?.latitude, p?.longitude) }
            .onSuccess { hotspots.value = it.first; saran.value = it.second }
        runCatching { Api.hazards(ctx, p?.latitude, p?.longitude) }
            .onSuccess { hazards.value = it.first; dekatBahaya.value = it.second }
    }
    // Order aktif dimuat sekali; tawaran baru dipantau selama online
    LaunchedEffect(online.value) {
        // When offline the loop fetches once and breaks; when online it repeats every 5 s.
        // Changing online restarts the effect under the new key.
        while (true) {
            runCatching { Api.jobs(ctx) }
                .onSuccess { arr -> jobs.value = (0 until arr.length()).map { arr.getJSONObject(it) } }
            if (!online.value) break
            delay(5_000)
        }
    }
    // Only fills an empty offer slot, so an offer on screen stays across polls. Skipping adds its
    // id and clears the slot, which reruns this effect and picks the next waiting job.
    LaunchedEffect(jobs.value, dilewati.value) {
        if (offer.value == null) offer.value = jobs.value.firstOrNull {
            it.optString("status") == "waiting" && it.optInt("id") !in dilewati.value
        }
    }
    // Recomputed on each recomposition from the latest job list; only the first matching job is
    // shown.
    val aktif = jobs.value.firstOrNull { it.optString("status") in listOf("accepted", "arrived", "ontrip") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (online.value) "Online — menunggu order" else "Offline", Modifier.weight(1f),
                fontWeight = FontWeight.Bold)
            Button({
                scope.launch {
                    // The target state is read when the coroutine starts. The server call comes
                    // first, so if it throws nothing local changes and the error appears as a
                    // toast.
                    val mau = !online.value
                    try {
                        val p = driverLoc.value
                        Api.setOnline(ctx, mau, p?.latitude, p?.longitude)
                        Session.setOnline(ctx, mau)
                        online.value = mau
                        // The foreground service keeps sending location while online, including
                        // when the app is in the background.
                        if (mau) LocationForegroundService.start(ctx) else LocationForegroundService.stop(ctx)
                    } catch (e: Exception) {
                        Toast.makeText(ctx, e.message ?: "Gagal", Toast.LENGTH_SHORT).show()
                    }
                }
            }, colors = ButtonDefaults.buttonColors(containerColor = if (online.value) Color(0xFF16A34A) else BRAND)) {
                Text(if (online.value) "GO: ON" else "GO")
            }
            TextButton({ sosTampil.value = true }) { Text("SOS", color = Color(0xFFDC2626), fontWeight = FontWeight.Black) }
        }
        aktif?.let { o ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Order aktif: ${o.optJSONObject("drop")?.optString("addr")}", fontWeight = FontWeight.Bold)
                    // A non-zero id makes MainScreen replace everything with the navigation
                    // screen.
                    Button({ navOrderId.value = o.optInt("id") }) { Text("Navigasi") }
                }
            }
        }
        offer.value?.let { o ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IkonLayanan(o.optString("kind"))
                        // fare is shown as an integer; a missing fare reads as Rp 0.
                        Text("Rp ${o.optInt("fare")}", fontWeight = FontWeight.Black)
                    }
                    Text("Jemput: ${o.optJSONObject("pickup")?.optString("addr")}")
                    Text("Antar: ${o.optJSONObject("drop")?.optString("addr")}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // acceptOrder gets the offer, jobs and navOrderId states so it can update
                        // all three.
                        Button({ scope.launch { acceptOrder(ctx, o.optInt("id"), offer, jobs, navOrderId) } }) { Text("Terima") }
                        OutlinedButton({ dilewati.value += o.optInt("id"); offer.value = null }) { Text("Lewati") }
                    }
                }
            }
        }
        // The pickup and drop markers come only from the active order, never from the pending
        // offer.
        MapPane(Modifier.fillMaxWidth().height(220.dp), driverLoc.value,
            pickup = titik(aktif?.optJSONObject("pickup")), drop = titik(aktif?.optJSONObject("drop")),
            hotspots = hotspots.value, hazards = hazards.value)
        saran.value?.let { Text("💡 " + it.optString("text")) }
        dekatBahaya.value?.let {
            // trim drops the trailing space when note is empty, e.g. label "Banjir" with no note
            // shows "⚠️ Awas: Banjir".
            Text("⚠️ Awas: ${it.optString("label")} ${it.optString("note")}".trim(), color = Color(0xFFEA580C))
        }
        Text("Lapor gangguan di lokasi Anda", fontWeight = FontWeight.Bold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            JENIS_BAHAYA.forEach { (kind, label) ->
                OutlinedButton({
                    // A report needs a known location. The hazard list and nearby-warning states
                    // go to the helper along with the kind and point.
                    val p = driverLoc.value
                    if (p == null) Toast.makeText(ctx, "Lokasi belum tersedia", Toast.LENGTH_SHORT).show()
                    else scope.launch { kerjaReportHazard(ctx, kind, p, hazards, dekatBahaya) }
                }) { Text(label) }
            }
        }
        hazards.value.forEach { Text("• ${it.label} ${it.note}".trim()) }
    }

    if (consentTampil.value) {
        // Empty dismiss lambda: this dialog closes only through its two buttons, which both pass
        // consentTampil to their helper.
        AlertDialog({}, title = { Text("Izin lokasi") },
            text = { Text("RBT Driver memakai lokasi Anda untuk peta, order terdekat dan keselamatan.") },
            confirmButton = { Button({ scope.launch { enableMapConsent(ctx, consentTampil) } }) { Text("Setuju") } },
            dismissButton = { TextButton({ scope.launch { disableMapConsent(ctx, consentTampil) } }) { Text("Tolak") } })
    }
    if (sosTampil.value) {
        AlertDialog({ sosTampil.value = false }, title = { Text("Kirim sinyal darurat?") },
            text = { Text("Lokasi Anda dikirim ke operator.") },
            confirmButton = {
                Button({
                    // Hides the confirmation and marks sending before the launch. sosKirim and
                    // sosSukses go to sosSend, and while sosKirim is true a reopened dialog keeps
                    // its send button disabled.
                    sosTampil.value = false
                    sosKirim.value = true
                    scope.launch { sosSend(ctx, null, sosSukses, sosKirim) }
                }, enabled = !sosKirim.value) { Text("Kirim SOS") }
            },
            dismissButton = { TextButton({ sosTampil.value = false }) { Text("Batal") } })
    }
}
