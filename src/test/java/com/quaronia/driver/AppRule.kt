package com.quaronia.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import backend.User
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.TestRule
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Starts the stub backend on a loopback port and points the app at it; with a phone, logs that
// driver in through Api before the activity starts.
class AppRule(
    private val phone: String? = "081299990001",
    private val vehicle: String = "motor",
    private val before: AppRule.() -> Unit = {},
) : TestRule {
    lateinit var backend: Backend
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val user: User get() = backend.users.values.last()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            backend = Backend().start()
            System.setProperty("rbt.base_url", backend.url)
            shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            if (phone != null) login(phone)
            before()
            try {
                base.evaluate()
            } finally {
                backend.stop()
            }
        }
    }

    fun login(phone: String) = runBlocking {
        Api.otpVerify(ctx, phone, Api.otpRequest(ctx, phone), "Driver Uji")
        Api.becomeDriver(ctx, vehicle, "BK 1234 XY")
    }

    // Answers the system photo picker with a picture that the content resolver serves.
    fun pickImage(activity: Activity, name: String) {
        val uri = Uri.parse("content://media/uji/$name")
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // One GPS fix through Robolectric's location shadow, 10 s after the one before.
    fun gps(lat: Double, lng: Double) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}

// The screen under test: its coroutines run on the test's dispatcher, so that what comes back from
// IO runs on the main thread as on a device.
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> appCompose() = createAndroidComposeRule<A>(StandardTestDispatcher())

// Waits up to ~10 s of real time; each round lets one frame of virtual time pass.
fun ComposeTestRule.await(cond: () -> Boolean) {
    repeat(1_000) {
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

fun ComposeTestRule.waitForText(text: String) =
    await { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

// The map's style (MapLibre stand-in) of the first MapView on screen.
fun ComposeTestRule.mapStyle(root: View): Style {
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var style: Style? = null
    find(root)!!.getMapAsync { style = it.style }
    await { style != null }
    return style!!
}
