/*
 * Verifies the OTP using the trimmed phone, code and name, then chooses the next login step from
 * the JSON reply; any failure goes to loginFail.
 */
package com.quaronia.driver

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loginVerifikasiOtp(
    ctx: Context,
    onLoggedIn: () -> Unit,
    phone: MutableState<String>,
    code: MutableState<String>,
    name: MutableState<String>,
    step: MutableState<String>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>
) {
    try {
        val r = Api.otpVerify(
            ctx,
            phone.value.trim(),
            code.value.trim(),
            name.value.trim()
        )
        // need_name is checked before is_driver, and a user with neither flag goes to the vehicle
        // step; optBoolean reads a missing key as false.
        when {
            r.optBoolean("need_name") -> {
                step.value = "name"
                loading.value = false
            }

            r.optBoolean("is_driver") -> onLoggedIn()
            else -> {
                step.value = "vehicle"
                loading.value = false
            }
        }
    } catch (e: Exception) {
        loginFail(err, loading, e)
    }
}
