/*
 * A foreground service that, once started, requests a high-accuracy location every five seconds
 * and posts each fix to the server on an IO coroutine, whatever screen is showing. In onCreate it
 * enters the foreground with a location-type notification before requesting updates. onDestroy
 * removes the callback and cancels the scope so pending sends stop. Screens start and stop it
 * through the companion helpers.
 */
package com.quaronia.driver

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Selama online: tiap fix GPS dikirim ke server (Api.sendLocation), juga saat aplikasi di latar.
class LocationForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed send from cancelling the other send coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the client is created on first use, when the service already has a context.
     */
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location is skipped.
            val loc = result.lastLocation ?: return
            // A failed send is dropped; the next fix goes out anyway.
            scope.launch { runCatching { Api.sendLocation(this@LocationForegroundService, loc.latitude, loc.longitude) } }
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        // The channel is made before the notification that uses Notif.CH is built.
        Notif.ensureChannel(this)
        val notif = NotificationCompat.Builder(this, Notif.CH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("RBT Driver online")
            .setContentText("Lokasi Anda dikirim untuk order terdekat")
            .setOngoing(true)
            .build()
        // Uses notification id 7; the location type is passed so this foreground service may read
        // location.
        ServiceCompat.startForeground(this, 7, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Without fine-location permission the service still runs in the foreground but sends
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fused.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L).build(), callback, mainLooper)
        }
    }

    override fun onDestroy() {
        fused.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, LocationForegroundService::class.java))

        fun stop(ctx: Context) = ctx.stopService(Intent(ctx, LocationForegroundService::class.java))
    }
}
