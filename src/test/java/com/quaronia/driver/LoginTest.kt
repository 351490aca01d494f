package com.quaronia.driver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.assertIsEnabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class LoginTest {
    private val app = AppRule(phone = null)
    private val compose = appCompose<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun startShowsLoginPhoneField() {
        assertTrue(compose.activity.application is RbtApp)
        compose.onNodeWithText("Nomor HP").assertExists()
    }

    @Test
    fun newPhoneLogsInWithNameAndVehicle() {
        compose.onNodeWithText("Nomor HP").performTextInput("081277770001")
        compose.onNodeWithText("Kirim kode OTP").performClick()
        compose.waitForText("Kode: ")
        val code = app.backend.otps.getValue("081277770001")
        compose.onNodeWithText("Kode: $code").assertExists()
        compose.onNodeWithText("Kode OTP").performTextInput(code)
        compose.onNodeWithText("Verifikasi").performClick()
        compose.waitForText("Nama lengkap")
        compose.onNodeWithText("Nama lengkap").performTextInput("Andi")
        compose.onNodeWithText("Verifikasi").performClick()
        compose.waitForText("Plat nomor")
        compose.onNodeWithText("Mobil").performClick()
        compose.onNodeWithText("Plat nomor").performTextInput("BK 77 AA")
        compose.onNodeWithText("Daftar jadi driver").performClick()
        compose.waitForText("Pendapatan")
        val u = app.backend.users.getValue("081277770001")
        assertEquals("Andi", u.name)
        assertTrue(u.isDriver)
        assertEquals("mobil", u.vehicle.getString("vehicle_type"))
        assertTrue(Session.isLoggedIn(app.ctx))
        // the session survives a restart of the activity
        compose.activityRule.scenario.recreate()
        compose.waitForText("Pendapatan")
    }

    @Test
    fun wrongOtpShowsServerErrorAndStaysUsable() {
        compose.onNodeWithText("Nomor HP").performTextInput("081277770002")
        compose.onNodeWithText("Kirim kode OTP").performClick()
        compose.waitForText("Kode: ")
        compose.onNodeWithText("Kode OTP").performTextInput("000000")
        compose.onNodeWithText("Verifikasi").performClick()
        compose.waitForText("Kode OTP salah")
        compose.onNodeWithText("Verifikasi").assertIsEnabled()
        assertFalse(Session.isLoggedIn(app.ctx))
    }

    @Test
    fun pushTokenStoredBeforeLoginIsRegisteredOnceLoggedIn() {
        Robolectric.buildService(RbtMessagingService::class.java).create().get().onNewToken("tok-sebelum")
        app.login("081277770003")
        assertNull(app.user.pushToken)
        compose.activityRule.scenario.recreate()
        compose.await { app.user.pushToken == "tok-sebelum" }
    }
}
