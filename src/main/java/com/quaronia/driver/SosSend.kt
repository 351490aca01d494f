/*
 * Sends an SOS with the current location and order id, reports the result in a toast, then clears
 * the sending flag.
 */
package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun sosSend(ctx: Context, orderId: Int?, sukses: MutableState<Boolean>, kirim: MutableState<Boolean>) {
    val loc = lokasiSekarang(ctx)
    try {
        // A null location is sent as coordinates 0.0, 0.0.
        Api.sos(ctx, loc?.first ?: 0.0, loc?.second ?: 0.0, orderId)
        sukses.value = true
        Toast.makeText(ctx, "Sinyal darurat terkirim ke operator Contoh", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message ?: "Gagal mengirim SOS", Toast.LENGTH_LONG).show()
    }
    kirim.value = false
}
