package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Ringkasan saldo + pendapatan hari ini dari server.
suspend fun pendapatanLoad(ctx: Context, sum: MutableState<JSONObject?>) {
    try {
        sum.value = Api.summary(ctx)
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message ?: "Gagal memuat pendapatan", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun PendapatanScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sum = remember { mutableStateOf<JSONObject?>(null) }
    val jumlah = remember { mutableStateOf("") }
    val bank = remember { mutableStateOf("") }
    val accName = remember { mutableStateOf("") }
    val accNo = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { pendapatanLoad(ctx, sum) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Pendapatan", fontSize = 22.sp, fontWeight = FontWeight.Black)
        sum.value?.let {
            Text("Saldo: Rp ${it.optInt("balance")}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Hari ini: Rp ${it.optInt("today_earning")} dari ${it.optInt("today_trips")} trip")
        }
        OutlinedButton({ scope.launch { pendapatanRefresh(ctx, sum) } }) { Text("Muat ulang") }
        Text("Tarik saldo", fontWeight = FontWeight.Bold)
        OutlinedTextField(jumlah.value, { jumlah.value = it }, Modifier.fillMaxWidth(), label = { Text("Jumlah (Rp)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(bank.value, { bank.value = it }, Modifier.fillMaxWidth(), label = { Text("Bank") })
        OutlinedTextField(accName.value, { accName.value = it }, Modifier.fillMaxWidth(), label = { Text("Nama rekening") })
        OutlinedTextField(accNo.value, { accNo.value = it }, Modifier.fillMaxWidth(), label = { Text("Nomor rekening") })
        Button({
            busy.value = true
            scope.launch {
                withdrawSubmit(ctx, jumlah.value.trim().toIntOrNull() ?: 0, bank, accName, accNo, busy) {
                    busy.value = false
                    jumlah.value = ""
                    scope.launch { pendapatanLoad(ctx, sum) }
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Tarik") }
    }
}
