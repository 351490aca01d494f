/*
 * Loads a picked image and routes its bytes into one of four document states, chosen by target.
 */
package com.quaronia.driver

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Baca foto sebagai JPEG di thread IO, simpan per jenis.
suspend fun verifikasiPick(
    ctx: Context,
    uri: Uri,
    target: MutableState<String>,
    ktp: MutableState<ByteArray?>,
    sim: MutableState<ByteArray?>,
    stnk: MutableState<ByteArray?>,
    selfie: MutableState<ByteArray?>,
) {
    val bytes = withContext(Dispatchers.IO) { uriToJpeg(ctx, uri) }
    // On a null result a toast is shown and no slot changes.
    if (bytes == null) {
        Toast.makeText(ctx, "Gagal membaca foto", Toast.LENGTH_SHORT).show()
        return
    }
    // A target outside the four keys matches no branch, so the bytes are dropped; for example,
    // "sim" fills only sim.
    when (target.value) {
        "ktp" -> ktp.value = bytes
        "sim" -> sim.value = bytes
        "stnk" -> stnk.value = bytes
        "selfie" -> selfie.value = bytes
    }
}
