/*
 * Posts high-priority notifications that open MainActivity when tapped. ensureChannel creates the
 * rbt_order channel once, with vibration, lights and the default notification sound. show checks
 * the notification permission, ensures the channel exists, builds a tap intent and posts under an
 * id derived from the clock. show calls ensureChannel on every post so the channel exists before
 * anything is posted.
 */
package com.quaronia.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// =====================================================================
//  NOTIFIKASI  — native, elemen OS: bunyi + getar + tampil heads-up
// =====================================================================
object Notif {
    /**
     * Channel id shared by channel creation and the notification builder; changing it creates a
     * separate channel with the settings below.
     */
    const val CH = "rbt_order"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so the settings below only apply when the channel
        // is first created.
        if (nm.getNotificationChannel(CH) == null) {
            val ch = NotificationChannel(CH, "Order Masuk", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Order masuk & info RBT Driver"
                // The pattern set next starts at once: 300 ms on, 160 ms off, 300 ms on.
                enableVibration(true)
                // getar: dua denyut 300ms
                vibrationPattern = longArrayOf(0, 300, 160, 300)
                enableLights(true)
                // bunyi = default ringtone notifikasi OS
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun show(ctx: Context, title: String, body: String) {
        // Android 13+: perlu izin POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        ensureChannel(ctx)
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse and update one
        // PendingIntent; FLAG_IMMUTABLE is required from Android 12.
        val pi = PendingIntent.getActivity(
            ctx, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)        // heads-up
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setDefaults(Notification.DEFAULT_ALL)                // bunyi + getar + lampu
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The id is the current time in milliseconds mod 100000, so 0 to 99999; for example
        // 9876512345 gives 12345, so posts normally stack but an id recurs every 100 seconds.
        try { NotificationManagerCompat.from(ctx).notify((System.currentTimeMillis() % 100000).toInt(), notif) }
        catch (_: SecurityException) { /* izin dicabut; abaikan */ }
    }
}
