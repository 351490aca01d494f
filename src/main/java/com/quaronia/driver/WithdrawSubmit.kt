/*
 * Sends a withdrawal request for amt with bank account details and calls onDone on success.
 */
package com.quaronia.driver

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun withdrawSubmit(
    ctx: Context,
    amt: Int,
    bank: MutableState<String>,
    accName: MutableState<String>,
    accNo: MutableState<String>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    try {
        // Bank, name and number are sent as typed, without trimming.
        Api.withdraw(ctx, amt, bank.value, accName.value, accNo.value)
        Toast.makeText(ctx, "Permintaan tarik terkirim — admin akan transfer", Toast.LENGTH_LONG).show()
        onDone()
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
        // busy is reset only on failure, so a successful request leaves it set.
        busy.value = false
    }
}
