/*
 * Registers the signed-in user as a driver with the chosen vehicle type and trimmed plate, then
 * calls onLoggedIn; any failure goes to loginFail.
 */
package com.quaronia.driver

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loginBecomeDriver(
    ctx: Context,
    onLoggedIn: () -> Unit,
    vtype: MutableState<String>,
    plate: MutableState<String>,
    err: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        Api.becomeDriver(ctx, vtype.value, plate.value.trim())
        onLoggedIn()
    } catch (e: Exception) {
        loginFail(err, loading, e)
    }
}
