/*
 * Keeps the login token, driver name and online flag in the private rbt_driver preferences. Writes
 * use apply, so they are queued asynchronously.
 */
package com.quaronia.driver

import android.content.Context
import android.content.SharedPreferences

object Session {
    // URL publik server
    const val BASE_URL = "https://driver-backend.example"
    private const val PREF = "rbt_driver"
    private const val K_TOKEN = "token"
    private const val K_NAME = "name"
    private const val K_ONLINE = "online"
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    fun token(ctx: Context): String? = sp(ctx).getString(K_TOKEN, null)
    /**
     * A missing name yields "Driver"; the elvis only satisfies getString's nullable result.
     */
    fun name(ctx: Context): String = sp(ctx).getString(K_NAME, "Driver") ?: "Driver"
    fun isLoggedIn(ctx: Context) = !token(ctx).isNullOrBlank()
    fun save(ctx: Context, token: String, name: String) =
        sp(ctx).edit().putString(K_TOKEN, token).putString(K_NAME, name).apply()
    fun setOnline(ctx: Context, online: Boolean) =
        sp(ctx).edit().putBoolean(K_ONLINE, online).apply()
    fun online(ctx: Context): Boolean = sp(ctx).getBoolean(K_ONLINE, false)
    /**
     * Wipes the whole rbt_driver file, including the fcm_token that RbtMessagingService stores
     * there, not just these three keys.
     */
    fun clear(ctx: Context) = sp(ctx).edit().clear().apply()
}
