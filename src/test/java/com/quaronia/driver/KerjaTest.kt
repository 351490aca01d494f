package com.quaronia.driver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class KerjaTest {
    private val app = AppRule()
    private val compose = appCompose<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun goOnline() {
        app.gps(3.5955, 98.6725)
        compose.waitForIdle()
        compose.onNodeWithText("GO").performClick()
        compose.await { Session.online(app.ctx) }
    }

    @Test
    fun onlineSendsPositionAndOfflineStopsService() {
        goOnline()
        assertTrue(app.user.online)
        assertEquals(3.5955, app.user.lat!!, 1e-9)
        val started = shadowOf(app.ctx).nextStartedService
        assertEquals(LocationForegroundService::class.java.name, started.component!!.className)
        // the service sends each fix while online
        val service = Robolectric.buildService(LocationForegroundService::class.java, started).create()
        app.gps(3.6011, 98.6802)
        compose.await { app.user.lat == 3.6011 }
        compose.onNodeWithText("GO: ON").performClick()
        compose.await { !Session.online(app.ctx) }
        assertFalse(app.user.online)
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app.ctx).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun acceptedOfferOpensNavigation() {
        goOnline()
        compose.waitForText("Terima")
        compose.onNodeWithText("Jemput: Jl. Gatot Subroto No. 12").assertExists()   // nearest for a motor
        compose.onNodeWithText("Terima").performClick()
        compose.waitForText("Menyiapkan rute")
        val o = app.backend.orders.first { it.id == 101 }
        assertEquals("accepted", o.status)
        assertEquals(app.user.id, o.driverId)
    }

    @Test
    fun acceptedOfferOpensNavigationWhenReloadFails() {
        goOnline()
        compose.waitForText("Terima")
        app.backend.down = { it == "api/driver/jobs" && app.backend.orders.first { o -> o.id == 101 }.status == "accepted" }
        compose.onNodeWithText("Terima").performClick()
        compose.waitForText("Menyiapkan rute")
        assertEquals("Order diterima — navigasi dimulai 🧭", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offerTakenMeanwhileShowsServerMessage() {
        goOnline()
        compose.waitForText("Terima")
        app.backend.orders.first { it.id == 101 }.status = "accepted"
        compose.onNodeWithText("Terima").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "Order sudah diambil driver lain" }
        compose.onNodeWithText("Jemput: Jl. Gatot Subroto No. 12").assertDoesNotExist()
    }

    @Test
    fun hazardReportReachesServerAndMap() {
        app.gps(3.5955, 98.6725)
        compose.waitForIdle()
        compose.onNodeWithText("Banjir").performClick()
        compose.waitForText("• Banjir")
        assertEquals("banjir", app.backend.hazards.single().getString("kind"))
        val source = compose.mapStyle(compose.activity.window.decorView).getSourceAs<GeoJsonSource>("drv-bahaya")!!
        assertTrue(source.geoJson.contains("\"kind\":\"banjir\""))
        compose.onNodeWithText("Awas: Banjir", substring = true).assertExists()
    }

    @Test
    fun hazardReportStandsWhenReloadFails() {
        app.gps(3.5955, 98.6725)
        compose.waitForIdle()
        var refused = 0
        app.backend.down = { it == "api/driver/hazards" && app.backend.hazards.isNotEmpty() && refused++ == 0 }
        compose.onNodeWithText("Banjir").performClick()
        compose.await { refused > 0 }
        app.gps(3.5956, 98.6726)   // the next fix loads the list
        compose.waitForText("• Banjir")
        assertEquals("Terima kasih! Laporan terkirim, driver lain diperingatkan.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun consentChoiceReachesServer() {
        compose.waitForText("Izin lokasi")
        compose.onNodeWithText("Setuju").performClick()
        compose.await { app.user.consent == true }
        compose.onNodeWithText("Izin lokasi").assertDoesNotExist()
    }

    @Test
    fun sosSendsPosition() {
        app.gps(3.5955, 98.6725)
        compose.waitForIdle()
        compose.onNodeWithText("SOS").performClick()
        compose.onNodeWithText("Kirim SOS").performClick()
        compose.await { app.backend.sos.isNotEmpty() }
        val s = app.backend.sos.single()
        assertEquals(3.5955, s.getDouble("lat"), 1e-9)
        assertFalse(s.has("order_id"))
    }
}
