package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// terima tawaran order: buka job jadi milik driver ini, map navigasi otomatis.
suspend fun acceptOrder(
    ctx: Context, id: Int,
    offer: MutableState<JSONObject?>, jobs: MutableState<List<JSONObject>>,
    navOrderId: MutableState<Int>
) {
    try {
        Api.accept(ctx, id)
        // offer is cleared only once accept succeeds; the catch clears it too, so the offer never
        // stays shown.
        offer.value = null
        Toast.makeText(ctx, "Order diterima — navigasi dimulai 🧭", Toast.LENGTH_SHORT).show()
        // the order is this driver's now: a failed reload of the job list doesn't stop navigation.
        runCatching { Api.jobs(ctx) }
            .onSuccess { arr -> jobs.value = (0 until arr.length()).map { arr.getJSONObject(it) } }
        navOrderId.value = id          // buka layar peta navigasi
    } catch (e: Exception) {
        offer.value = null
        Toast.makeText(ctx, e.message ?: "Order sudah diambil driver lain",
            Toast.LENGTH_LONG).show()
    }
}
