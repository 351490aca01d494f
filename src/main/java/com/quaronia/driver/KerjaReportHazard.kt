package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

// Send a hazard report at the given point, then reload the hazard list and the nearby-danger state.
internal suspend fun kerjaReportHazard(ctx: Context, kind: String, center: GeoPoint, hazards: MutableState<List<Hazard>>, dekatBahaya: MutableState<JSONObject?>) {
    try {
        Api.reportHazard(ctx, kind, center.latitude, center.longitude)
        Toast.makeText(ctx, "Terima kasih! Laporan terkirim, driver lain diperingatkan.", Toast.LENGTH_LONG).show()
        // The reload is centred on the reported point. If only this reload fails, the report
        // stands and no failure toast follows.
        runCatching { Api.hazards(ctx, center.latitude, center.longitude) }
            .onSuccess { hz -> hazards.value = hz.first; dekatBahaya.value = hz.second }
    } catch (e: Exception) { Toast.makeText(ctx, "Gagal mengirim, coba lagi.", Toast.LENGTH_SHORT).show() }
}
