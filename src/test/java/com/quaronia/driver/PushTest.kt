package com.quaronia.driver

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule val app = AppRule()
    private val service get() = Robolectric.buildService(RbtMessagingService::class.java).create().get()

    @Test
    fun newTokenWithSessionIsRegistered() {
        service.onNewToken("tok-baru")
        repeat(500) { if (app.user.pushToken != "tok-baru") Thread.sleep(20) }
        assertEquals("tok-baru", app.user.pushToken)
    }

    @Test
    fun pushMessageShowsNotificationThatOpensMainActivity() {
        service.onMessageReceived(RemoteMessage.Builder("rbt").addData("body", "Order baru di dekat Anda").build())
        val n = shadowOf(app.ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("RBT Driver", shadowOf(n).contentTitle)
        assertEquals("Order baru di dekat Anda", shadowOf(n).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun meAndConfigAnswerFromServerState() = runBlocking {
        Api.setMapConsent(app.ctx, true)
        val me = Api.me(app.ctx)
        assertEquals("Driver Uji", me.getString("name"))
        assertTrue(me.getBoolean("is_driver") && me.getBoolean("location_consent"))
        assertEquals(app.backend.minWithdraw, Api.config(app.ctx).getInt("min_withdraw"))
    }
}
