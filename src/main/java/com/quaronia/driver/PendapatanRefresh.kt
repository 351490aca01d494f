/*
 * Refreshes sum by handing the same arguments straight to pendapatanLoad.
 */
package com.quaronia.driver

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun pendapatanRefresh(ctx: Context, sum: MutableState<JSONObject?>) {
    pendapatanLoad(ctx, sum)
}
