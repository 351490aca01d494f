/*
 * Saves the vehicle details to the server. On success it takes the driver offline, stops the
 * location service and hands the server reply to onDone.
 */
package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun vehicleChange(
    ctx: Context,
    type: MutableState<String>,
    plate: MutableState<String>,
    desc: MutableState<String>,
    seats: MutableState<Int>,
    busy: MutableState<Boolean>,
    onDone: (JSONObject) -> Unit,
) {
    try {
        // Plate and description are trimmed, while type and seats are sent as they stand.
        val r = Api.vehicleSet(ctx, type.value, plate.value.trim(), desc.value.trim(), seats.value)
        Session.setOnline(ctx, false)
        LocationForegroundService.stop(ctx)
        Toast.makeText(
            ctx,
            "Kendaraan diganti ke ${if (type.value == "mobil") "Mobil" else "Motor"} — tekan GO untuk online lagi",
            Toast.LENGTH_LONG
        ).show()
        onDone(r)
    } catch (e: Exception) {
        // busy is cleared only on failure, and success leaves it set.
        busy.value = false
        Toast.makeText(ctx, e.message ?: "Gagal mengganti kendaraan", Toast.LENGTH_LONG).show()
    }
}
