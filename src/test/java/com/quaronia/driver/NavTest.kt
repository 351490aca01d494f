package com.quaronia.driver

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

// Navigation of order 101 (pickup Jl. Gatot Subroto, drop Merdeka Walk), accepted before the app starts.
@RunWith(AndroidJUnit4::class)
class NavTest {
    private val app = AppRule { runBlocking { Api.accept(ctx, 101) } }
    private val compose = appCompose<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(compose)
    private val order get() = app.backend.orders.first { it.id == 101 }

    // Opens navigation from the work screen with a Google TTS engine that has Indonesian, then one
    // GPS fix south-west of the pickup: north first, then a right turn.
    private fun openNav(): ShadowTextToSpeech {
        compose.waitForText("Navigasi")
        compose.onNodeWithText("Navigasi").performClick()
        compose.waitForIdle()
        ShadowTextToSpeech.addLanguageAvailability(Locale("id", "ID"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.gps(3.5900, 98.6690)
        compose.waitForText("Belok kanan menuju Jl. Gatot Subroto No. 12")
        return tts
    }

    @Test
    fun routeBannerAndSpokenPhase() {
        val tts = openNav()
        compose.onNodeWithText("Jemput: Jl. Gatot Subroto No. 12").assertExists()
        compose.onNodeWithText("Tiba di Jl. Gatot Subroto No. 12").assertExists()   // next-step preview
        assertTrue(tts.spokenTextList.contains("Rute siap. Kita menuju titik penjemputan, hati-hati di jalan"))
    }

    @Test
    fun offRouteAsksForNewRoute() {
        val tts = openNav()
        app.gps(3.5920, 98.6710)   // ~220 m east of the route
        compose.waitForIdle()
        Thread.sleep(2_100)   // the app's clock is real time: off the route for over 2 s
        app.gps(3.5921, 98.6711)
        // the new route from here runs north along 98.6711 before it turns
        val rute = compose.mapStyle(compose.activity.window.decorView).getSourceAs<GeoJsonSource>("nav-rute")!!
        compose.await { rute.geoJson.split("[98.6711,").size > 3 }
        assertTrue(tts.spokenTextList.contains("Anda mengambil jalan alternatif"))
    }

    @Test
    fun arrivedPickedUpCompletedClosesNavigation() {
        openNav()
        compose.onNodeWithText("Sudah tiba").performClick()
        compose.waitForText("Penumpang naik")
        assertEquals("arrived", order.status)
        compose.onNodeWithText("Penumpang naik").performClick()
        compose.waitForText("Antar: Merdeka Walk")
        assertEquals("ontrip", order.status)
        compose.onNodeWithText("Selesaikan").performClick()
        compose.onNodeWithText("Ya, selesai").performClick()
        compose.waitForText("GO")
        assertEquals("completed", order.status)
        assertEquals(12_600, app.user.balance)
    }

    @Test
    fun mapsButtonAndBackCloseNavigation() {
        openNav()
        compose.onNodeWithText("Google Maps", substring = true).performClick()
        assertEquals("google.navigation:q=3.596,98.673&mode=d", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("GO")
    }

    @Test
    fun callAndChatWithPassenger() {
        openNav()
        compose.onNodeWithText("Telepon").performClick()
        assertEquals("tel:081234500101", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.onNodeWithText("Chat").performClick()
        compose.waitForText("Saya di depan gerbang ya pak")
        compose.onNodeWithText("Kirim").performClick()   // empty: not sent
        compose.waitForIdle()
        assertEquals(1, order.messages.size)
        compose.onNode(hasSetTextAction()).performTextInput("Siap, saya di depan")
        compose.onNodeWithText("Kirim").performClick()
        compose.waitForText("Siap, saya di depan")
        assertEquals(app.user.id, order.messages.last().from)
    }

    @Test
    fun sentMessageStandsWhenReloadFails() {
        openNav()
        compose.onNodeWithText("Chat").performClick()
        compose.waitForText("Saya di depan gerbang ya pak")
        var refused = 0
        app.backend.down = { it == "api/orders/101/messages" && order.messages.size > 1 && refused++ == 0 }
        compose.onNode(hasSetTextAction()).performTextInput("Siap, saya di depan")
        compose.onNodeWithText("Kirim").performClick()
        compose.await { refused > 0 }
        compose.waitForText("Siap, saya di depan")   // on the next poll
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proofPhotoIsUploaded() {
        openNav()
        compose.onNodeWithText("Foto").performClick()
        app.pickImage(compose.activity, "bukti.png")
        compose.await { ShadowToast.getTextOfLatestToast() == "Foto bukti terkirim: bukti101-1.jpg" }
        assertEquals(listOf("bukti101-1.jpg"), order.proofs)
    }

    @Test
    fun sosFromNavigationSendsOrderId() {
        openNav()
        compose.onNodeWithText("SOS").performClick()
        compose.onNodeWithText("Kirim SOS").performClick()
        compose.await { app.backend.sos.isNotEmpty() }
        assertEquals(101, app.backend.sos.single().getInt("order_id"))
    }
}
