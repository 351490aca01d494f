package com.quaronia.driver

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The "lanjut" routine sends an order status update in a coroutine, reports
// the result to the user, and clears the busy flag afterwards.
// ucap(suaraOn, tts, text) is declared elsewhere in this file.
private fun lanjut(
    scope: CoroutineScope,
    sibuk: MutableState<Boolean>,
    context: Context,
    orderId: Int,
    onClose: () -> Unit,
    suaraOn: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    tibaDiumumkan: MutableState<Boolean>,
    reroute: MutableState<Int>,
    ke: String,
    pesan: String
) {
    // Set before launching so a second tap during the request returns here instead of sending a
    // duplicate status update.
    if (sibuk.value) return
    sibuk.value = true
    scope.launch {
        try {
            Api.setOrderStatus(context, orderId, ke)
            Toast.makeText(context, pesan, Toast.LENGTH_SHORT).show()
            ucap(suaraOn, tts, pesan)
            tibaDiumumkan.value = false
            // Only "completed" closes the screen; any other status bumps reroute so its observers
            // see a change.
            if (ke == "completed") onClose() else reroute.value = reroute.value + 1
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "Gagal", Toast.LENGTH_LONG).show()
        }
        // Runs after success or any caught exception, re-enabling the action.
        sibuk.value = false
    }
}
