/*
 * Requests an OTP for the trimmed phone number, stores the returned code in devCode and moves the
 * step to "otp"; failures go to loginFail.
 */
package com.quaronia.driver

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loginRequestOtp(
    ctx: Context,
    phone: MutableState<String>,
    devCode: MutableState<String?>,
    step: MutableState<String>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>
) {
    try {
        val code = Api.otpRequest(ctx, phone.value.trim())
        devCode.value = code
        step.value = "otp"
        loading.value = false
    } catch (e: Exception) {
        loginFail(err, loading, e)
    }
}
