/*
 * Sends a complaint with the chosen category and the trimmed text. On success it shows a toast and
 * closes the dialog; on failure it clears busy and shows the error.
 */
package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// kirim keluhan; sukses → toast + tutup dialog.
suspend fun submitComplaint(
    ctx: Context, onClose: () -> Unit,
    cat: MutableState<String>, teks: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        Api.complaint(ctx, cat.value, teks.value.trim())
        Toast.makeText(ctx, "Keluhan terkirim ✓ Operator akan menindaklanjuti",
            Toast.LENGTH_LONG).show()
        onClose()
    } catch (e: Exception) {
        // busy is reset only here; on success the dialog closes instead.
        busy.value = false
        Toast.makeText(ctx, e.message ?: "Gagal mengirim keluhan",
            Toast.LENGTH_LONG).show()
    }
}
