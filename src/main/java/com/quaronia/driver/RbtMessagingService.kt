/*
 * Handles push messaging callbacks: it saves each refreshed token and re-registers it only while a
 * session token exists, and turns each incoming message into a local notification through
 * Notif.show.
 */
package com.quaronia.driver

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RbtMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("rbt_driver", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        // Without a stored session token, registration is skipped and only the saved fcm_token is
        // kept.
        if (Session.token(this) != null) {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { Api.pushRegister(this@RbtMessagingService, token) }
            }
        }
    }
    override fun onMessageReceived(msg: RemoteMessage) {
        // Notification payload fields win over data fields; the title falls back to "RBT Driver"
        // and the body to empty.
        val title = msg.notification?.title ?: msg.data["title"] ?: "RBT Driver"
        val body = msg.notification?.body ?: msg.data["body"].orEmpty()
        if (body.isNotBlank() || title.isNotBlank()) {
            Notif.show(this, title, body)
        }
    }
}
