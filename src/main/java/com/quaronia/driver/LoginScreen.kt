/*
 * Runs a phone-number OTP sign-in as a string step machine: "phone", then "otp" or "name", then
 * possibly "vehicle". Every button goes through jalankan, which clears the error, sets loading and
 * launches that step's suspend helper. The screen never changes step or clears loading itself;
 * those states are passed into the helpers, and loginFail is the shared failure path. onLoggedIn
 * is passed only to the verify and vehicle helpers.
 */
package com.quaronia.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Gagal di langkah login: tampilkan pesan server, hentikan loading.
fun loginFail(err: MutableState<String?>, loading: MutableState<Boolean>, e: Exception) {
    // Falls back to a generic message when the exception has none; clearing loading re-enables
    // every step's button.
    err.value = e.message ?: "Gagal, coba lagi"
    loading.value = false
}

// Login OTP: nomor HP → kode → (nama bila baru) → (kendaraan bila belum driver).
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf("phone") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // Code shown on screen when set and non-blank; null hides the line.
    val devCode = remember { mutableStateOf<String?>(null) }
    val vtype = remember { mutableStateOf("motor") }
    val plate = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }

    // Clears the previous error and disables the buttons before launching, so one tap cannot start
    // two requests.
    fun jalankan(aksi: suspend () -> Unit) {
        err.value = null
        loading.value = true
        scope.launch { aksi() }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("RBT Driver", color = BRAND, fontSize = 28.sp, fontWeight = FontWeight.Black)
        when (step.value) {
            "phone" -> {
                OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Nomor HP") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Button({ jalankan { loginRequestOtp(ctx, phone, devCode, step, loading, err) } },
                    Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Kirim kode OTP") }
            }
            "otp", "name" -> {
                Text("Kode OTP dikirim ke ${phone.value}")
                // A blank or null code shows nothing.
                devCode.value?.takeIf { it.isNotBlank() }?.let { Text("Kode: $it", fontWeight = FontWeight.Bold) }
                OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Kode OTP") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // On the "name" step the OTP field stays visible, so code and name are submitted
                // together by the same helper.
                if (step.value == "name") {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Nama lengkap") })
                }
                Button({ jalankan { loginVerifikasiOtp(ctx, onLoggedIn, phone, code, name, step, loading, err) } },
                    Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Verifikasi") }
            }
            "vehicle" -> {
                Text("Data kendaraan")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the vehicle type is chosen at sign-up; no seat count is asked here.
                    FilterChip(vtype.value == "motor", { vtype.value = "motor" }, { Text("Motor") })
                    FilterChip(vtype.value == "mobil", { vtype.value = "mobil" }, { Text("Mobil") })
                }
                OutlinedTextField(plate.value, { plate.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Plat nomor") })
                Button({ jalankan { loginBecomeDriver(ctx, onLoggedIn, vtype, plate, err, loading) } },
                    Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Daftar jadi driver") }
            }
        }
        // Shown for as long as loading is true, which the helpers or loginFail must reset.
        if (loading.value) CircularProgressIndicator(color = BRAND)
        err.value?.let { Text(it, color = Color(0xFFDC2626)) }
    }
}
