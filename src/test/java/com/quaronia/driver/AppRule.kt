package com.quaronia.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import backend.User
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

// Starts the stub backend on a loopback port and points the app at it; with a phone, logs that
// driver in through Api before the activity starts.
class AppRule(private val phone: String? = "081299990001", private val vehicle: String = "motor") : TestRule {
    lateinit var backend: Backend
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val user: User get() = backend.users.getValue(phone!!)

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            backend = Backend().start()
            System.setProperty("rbt.base_url", backend.url)
            shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            if (phone != null) runBlocking {
                Api.otpVerify(ctx, phone, Api.otpRequest(ctx, phone), "Driver Uji")
                Api.becomeDriver(ctx, vehicle, "BK 1234 XY")
            }
            try {
                base.evaluate()
            } finally {
                backend.stop()
            }
        }
    }

    // One GPS fix through Robolectric's location shadow.
    fun gps(lat: Double, lng: Double) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
