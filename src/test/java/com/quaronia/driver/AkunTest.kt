package com.quaronia.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

// Earnings, vehicle, verification and complaint. Order 101 (Rp 14000) is completed before the app
// starts and the driver is online.
@RunWith(AndroidJUnit4::class)
class AkunTest {
    private val app = AppRule {
        runBlocking {
            Api.accept(ctx, 101)
            listOf("arrived", "ontrip", "completed").forEach { Api.setOrderStatus(ctx, 101, it) }
            Api.setOnline(ctx, true)
            Session.setOnline(ctx, true)
        }
    }
    private val compose = appCompose<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun toast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    private fun open(vararg labels: String) = labels.forEach {
        compose.waitForText(it)
        compose.onNodeWithText(it).performClick()
    }

    @Test
    fun earningsShowFareAndWithdrawalLowersBalance() {
        open("Pendapatan")
        compose.waitForText("Saldo: Rp 12600")   // fare less the 10 % fee
        compose.onNodeWithText("Hari ini: Rp 12600 dari 1 trip").assertExists()
        compose.onNodeWithText("Jumlah (Rp)").performTextInput("20000")
        compose.onNodeWithText("Bank").performTextInput("BRI")
        compose.onNodeWithText("Nama rekening").performTextInput("Driver Uji")
        compose.onNodeWithText("Nomor rekening").performTextInput("0123456789")
        compose.onNodeWithText("Tarik").performClick()
        toast("Saldo tidak cukup")
        compose.onNodeWithText("Jumlah (Rp)").performTextReplacement("10000")
        compose.onNodeWithText("Tarik").performClick()
        compose.waitForText("Saldo: Rp 2600")
        assertEquals(2_600, app.user.balance)
    }

    @Test
    fun vehicleChangeReachesServerAndGoesOffline() {
        open("Akun", "Kendaraan")
        compose.waitForText("BK 1234 XY")
        compose.onNodeWithText("Mobil 6 kursi").performClick()
        compose.onNodeWithText("Plat nomor").performTextInput("BK 6 MPV")
        compose.onNodeWithText("Simpan kendaraan").performClick()
        compose.await { app.user.vehicle.optString("plate") == "BK 6 MPV" }
        assertEquals("mobil", app.user.vehicle.getString("vehicle_type"))
        assertEquals(6, app.user.vehicle.getInt("seats"))
        assertFalse(app.user.online)
        compose.await { !Session.online(app.ctx) }
    }

    @Test
    fun verificationNeedsSixteenDigitNikThenTurnsPending() {
        open("Akun", "Verifikasi")
        compose.waitForText("Status: none")
        listOf("KTP", "SIM", "STNK", "SELFIE").forEach {
            compose.onNodeWithText("Foto $it").performClick()
            app.pickImage(compose.activity, "$it.png")
            compose.waitForText("Foto $it ✓")
        }
        compose.onNodeWithText("NIK").performTextInput("1271")
        compose.onNodeWithText("Kirim verifikasi").performClick()
        toast("NIK harus 16 angka")
        compose.onNodeWithText("NIK").performTextReplacement("1271010101010001")
        compose.onNodeWithText("Kirim verifikasi").performClick()
        compose.waitForText("Status: pending")
        assertEquals("1271010101010001", app.user.verify.getString("nik"))
    }

    @Test
    fun complaintNeedsTextThenReachesServer() {
        open("Akun", "Ada kendala")
        compose.onNodeWithText("Kirim").performClick()
        toast("Isi keluhan masih kosong")
        compose.onNodeWithText("Order").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Penumpang tidak bisa dihubungi")
        compose.onNodeWithText("Kirim").performClick()
        compose.await { app.backend.complaints.isNotEmpty() }
        assertEquals("order", app.backend.complaints.single().getString("category"))
        toast("Keluhan terkirim ✓ Operator akan menindaklanjuti")
    }
}
