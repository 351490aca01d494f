/*
 * Records map consent as refused, then hides the consent prompt.
 */
package com.quaronia.driver

import android.content.Context
import androidx.compose.runtime.MutableState

// persetujuan lokasi: nonaktifkan peta navigasi.
suspend fun disableMapConsent(ctx: Context, consentTampil: MutableState<Boolean>) {
    // A failed call is ignored.
    runCatching { Api.setMapConsent(ctx, false) }
    consentTampil.value = false
}
