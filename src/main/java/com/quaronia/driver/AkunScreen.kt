/*
 * Builds the account tab as a small state machine driven by the string in buka. An empty value
 * shows a menu. "kendaraan" or "verifikasi" replaces the menu with a full sub-screen. "kendala"
 * keeps the menu and overlays a dialog. Each sub-screen and the dialog gets a callback that resets
 * buka to empty, and that is how they return to the menu. The vehicle and verification screens
 * load their current record once on entry. They then pass their field states and a busy flag to a
 * suspend helper on the composition's scope, and the helper's completion callback writes back the
 * new data and clears busy.
 */
package com.quaronia.driver

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Akun: kendaraan, verifikasi, ada kendala.
@Composable
fun AkunScreen() {
    val ctx = LocalContext.current
    // A value other than the two sub-screen keys falls to the else branch, so "kendala" still
    // renders the menu under the dialog drawn after the when.
    val buka = remember { mutableStateOf("") }
    when (buka.value) {
        "kendaraan" -> KendaraanScreen { buka.value = "" }
        "verifikasi" -> VerifikasiScreen { buka.value = "" }
        else -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(Session.name(ctx), fontSize = 22.sp, fontWeight = FontWeight.Black)
            OutlinedButton({ buka.value = "kendaraan" }, Modifier.fillMaxWidth()) { Text("Kendaraan") }
            OutlinedButton({ buka.value = "verifikasi" }, Modifier.fillMaxWidth()) { Text("Verifikasi") }
            OutlinedButton({ buka.value = "kendala" }, Modifier.fillMaxWidth()) { Text("Ada kendala") }
        }
    }
    // Drawn outside the when so it sits over the menu; its close callback resets buka, which
    // removes it on the next recomposition.
    if (buka.value == "kendala") KendalaDialog { buka.value = "" }
}

@Composable
fun KendaraanScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds; the current-vehicle row is hidden while null, and a
    // failed load leaves it null because runCatching drops the error.
    val kini = remember { mutableStateOf<JSONObject?>(null) }
    // The form starts at motor with 2 seats whatever kini later holds; type and seats are only
    // changed together by the chips below.
    val type = remember { mutableStateOf("motor") }
    val plate = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val seats = remember { mutableStateOf(2) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { runCatching { Api.vehicleGet(ctx) }.onSuccess { kini.value = it } }
    // Routes system back to onBack so it returns to the account menu instead of leaving the
    // activity.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onBack) { Text("Kembali") }
        Text("Kendaraan", fontSize = 22.sp, fontWeight = FontWeight.Black)
        kini.value?.let { v ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any type not exactly "mobil" (a missing key reads as "" through optString) gets
                // IkonMotor; a car with 6 or more seats gets IkonMobil6. For example, mobil with 7
                // seats gives IkonMobil6, and mobil with 4 seats gives IkonMobil.
                when {
                    v.optString("vehicle_type") != "mobil" -> IkonMotor()
                    // optInt gives 0 when seats is missing, so a car without a seat count falls
                    // through to IkonMobil.
                    v.optInt("seats") >= 6 -> IkonMobil6()
                    else -> IkonMobil()
                }
                Text(" ${v.optString("plate")} ${v.optString("vehicle_desc")}", fontWeight = FontWeight.Bold)
            }
        }
        Text("Ganti kendaraan", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chip selection is derived from type and seats together: the 4-seat chip is lit for
            // any car under 6 seats and the 6-seat chip for 6 or more. Each click sets both values
            // so exactly one chip is lit.
            FilterChip(type.value == "motor", { type.value = "motor"; seats.value = 2 }, { Text("Motor") })
            FilterChip(type.value == "mobil" && seats.value < 6, { type.value = "mobil"; seats.value = 4 }, { Text("Mobil 4 kursi") })
            FilterChip(type.value == "mobil" && seats.value >= 6, { type.value = "mobil"; seats.value = 6 }, { Text("Mobil 6 kursi") })
        }
        OutlinedTextField(plate.value, { plate.value = it }, Modifier.fillMaxWidth(), label = { Text("Plat nomor") })
        OutlinedTextField(desc.value, { desc.value = it }, Modifier.fillMaxWidth(), label = { Text("Merek / warna") })
        // busy is set before launching, so enabled = !busy.value blocks a second tap at once; the
        // completion lambda stores the returned vehicle in kini and clears busy.
        Button({
            busy.value = true
            scope.launch { vehicleChange(ctx, type, plate, desc, seats, busy) { kini.value = it; busy.value = false } }
        }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Simpan kendaraan") }
    }
}

@Composable
fun VerifikasiScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    val nik = remember { mutableStateOf("") }
    // Holds which document the picker was opened for, because the one launcher returns only a URI;
    // each button sets it before launching.
    val target = remember { mutableStateOf("") }
    // Photo bytes per document; a non-null value adds the check mark to that document's button.
    val ktp = remember { mutableStateOf<ByteArray?>(null) }
    val sim = remember { mutableStateOf<ByteArray?>(null) }
    val stnk = remember { mutableStateOf<ByteArray?>(null) }
    val selfie = remember { mutableStateOf<ByteArray?>(null) }
    val busy = remember { mutableStateOf(false) }
    // One launcher serves all four buttons; a cancelled pick gives a null URI and changes nothing.
    // On a pick, target and all four states go to verifikasiPick.
    val pilih = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { verifikasiPick(ctx, uri, target, ktp, sim, stnk, selfie) }
    }
    // Status is fetched once on entry; it reads as an empty string until then or if the request
    // fails.
    LaunchedEffect(Unit) { runCatching { Api.verifyGet(ctx) }.onSuccess { status.value = it.optString("status") } }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onBack) { Text("Kembali") }
        Text("Verifikasi", fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text("Status: ${status.value}")
        // Pairs each document key with its bytes state so one loop builds all four buttons; the
        // label upper-cases the key, e.g. "ktp" shows as "Foto KTP".
        listOf("ktp" to ktp, "sim" to sim, "stnk" to stnk, "selfie" to selfie).forEach { (jenis, foto) ->
            OutlinedButton({
                // target must be set before launch, since the picker result is routed using
                // whatever target holds when it arrives.
                target.value = jenis
                pilih.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, Modifier.fillMaxWidth()) { Text("Foto ${jenis.uppercase()}" + if (foto.value != null) " ✓" else "") }
        }
        OutlinedTextField(nik.value, { nik.value = it }, Modifier.fillMaxWidth(), label = { Text("NIK") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // The submit helper gets the NIK and every photo state; its callback shows the status from
        // the returned object and clears busy.
        Button({
            busy.value = true
            scope.launch {
                verifikasiSubmit(ctx, nik, ktp, sim, stnk, selfie, busy) {
                    status.value = it.optString("status")
                    busy.value = false
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Kirim verifikasi") }
    }
}

// Ada kendala: kategori + cerita singkat ke operator.
@Composable
fun KendalaDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Category id sent with the complaint; the default matches the first chip, so one is always
    // selected.
    val cat = remember { mutableStateOf("aplikasi") }
    val teks = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // onClose is also the dismiss request, so tapping outside closes the dialog and returns the
    // account tab to its menu.
    AlertDialog(onClose, title = { Text("Ada kendala") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("aplikasi" to "Aplikasi", "order" to "Order", "pembayaran" to "Bayar").forEach { (id, label) ->
                        FilterChip(cat.value == id, { cat.value = id }, { Text(label) })
                    }
                }
                OutlinedTextField(teks.value, { teks.value = it }, label = { Text("Ceritakan kendala") })
            }
        },
        confirmButton = {
            Button({
                busy.value = true
                // submitComplaint is also given onClose, so closing after a send is left to it;
                // busy blocks repeat taps meanwhile.
                scope.launch { submitComplaint(ctx, onClose, cat, teks, busy) }
            }, enabled = !busy.value) { Text("Kirim") }
        },
        dismissButton = { TextButton(onClose) { Text("Batal") } })
}
