/*
 * Records map consent as granted, then hides the consent prompt.
 */
package com.quaronia.driver

import android.content.Context
import androidx.compose.runtime.MutableState

// persetujuan lokasi: aktifkan peta navigasi.
suspend fun enableMapConsent(ctx: Context, consentTampil: MutableState<Boolean>) {
    runCatching { Api.setMapConsent(ctx, true) }
    // The prompt is hidden even if the call failed.
    consentTampil.value = false
}
