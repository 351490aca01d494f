/*
 * Submits the NIK and four document images, passing the server reply to onDone on success, or
 * clearing busy and showing the error on failure.
 */
package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun verifikasiSubmit(
    ctx: Context,
    nik: MutableState<String>,
    ktp: MutableState<ByteArray?>,
    sim: MutableState<ByteArray?>,
    stnk: MutableState<ByteArray?>,
    selfie: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    onDone: (JSONObject) -> Unit,
) {
    try {
        // Image slots are passed as they are, nulls included.
        val r = Api.verifySubmit(ctx, nik.value, ktp.value, sim.value, stnk.value, selfie.value)
        Toast.makeText(ctx, "Terkirim ✓ Menunggu tinjauan admin", Toast.LENGTH_LONG).show()
        onDone(r)
    } catch (e: Exception) {
        busy.value = false
        Toast.makeText(ctx, e.message ?: "Gagal mengirim", Toast.LENGTH_LONG).show()
    }
}
