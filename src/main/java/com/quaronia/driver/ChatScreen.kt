/*
 * Shows the message thread for one order in a full-screen surface. It polls the message list every
 * three seconds and replaces the list state with each successful result. Sending trims the input,
 * posts it, and clears the field only after the post returns. It then fetches the list again right
 * away, so the new message appears without waiting for the next poll.
 */
package com.quaronia.driver

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Chat dengan penumpang order ini; riwayat dimuat ulang tiap 3 detik.
@Composable
fun ChatScreen(orderId: Int, name: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pesan = remember { mutableStateOf(emptyList<Msg>()) }
    val teks = remember { mutableStateOf("") }
    // Keyed on orderId: a different order cancels this loop and starts a new one, and leaving
    // composition cancels it at delay. Failed fetches are ignored, so the previous list stays on
    // screen.
    LaunchedEffect(orderId) {
        while (true) {
            runCatching { Api.messages(ctx, orderId) }.onSuccess { pesan.value = it }
            delay(3_000)
        }
    }
    BackHandler { onClose() }
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF4F1FA)) {
        Column {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClose) { Text("Tutup") }
                Text(name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // The renderer returned by ChatItemContent for the current list is called once per
                // index with this item scope; items is given only the count.
                val isi = ChatItemContent(pesan.value)
                items(pesan.value.size) { i -> isi(this, i) }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(teks.value, { teks.value = it }, Modifier.weight(1f),
                    placeholder = { Text("Tulis pesan…") })
                Button({
                    // The trimmed text is what gets sent, so "  halo " goes out as "halo"; input
                    // that is only whitespace becomes empty and is not sent.
                    val t = teks.value.trim()
                    // Pesan kosong tidak dikirim
                    if (t.isNotEmpty()) scope.launch {
                        // If sending throws, the field keeps its text for another try and the
                        // exception message is shown as a toast; the refetch after a successful
                        // send ignores its own failure.
                        try {
                            Api.sendMessage(ctx, orderId, t)
                            teks.value = ""
                            runCatching { Api.messages(ctx, orderId) }.onSuccess { pesan.value = it }
                        } catch (e: Exception) {
                            Toast.makeText(ctx, e.message ?: "Gagal mengirim", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Kirim") }
            }
        }
    }
}

// Isi satu bubble: teks putih di atas BRAND untuk pesan sendiri, gelap di atas putih untuk penumpang.
@Composable
fun ChatBubble(m: Msg) {
    // Only the text colour depends on m.mine; the bubble background is not set here.
    Text(m.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (m.mine) Color.White else Color(0xFF1F1B2E))
}
