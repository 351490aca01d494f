/*
 * Starts the app. The activity requests fine location, plus notifications on API 33 and up, when
 * they are not yet granted, then shows AppRoot in a theme using BRAND. AppRoot rechecks the stored
 * session on every resume, so a session removed elsewhere returns the user to login. Once logged
 * in, it registers any saved push token and shows MainScreen. There, a non-zero navOrderId
 * replaces the tabs with the navigation screen.
 */
package com.quaronia.driver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Izin lokasi (peta, GO, SOS) dan notifikasi (order masuk)
        val izin = listOfNotNull(Manifest.permission.ACCESS_FINE_LOCATION,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested; when all are granted the list is empty and no
        // system dialog appears.
        if (izin.isNotEmpty()) requestPermissions(izin.toTypedArray(), 1)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = BRAND)) { AppRoot() }
        }
    }
}

// Login bila belum ada sesi, selain itu layar utama. Sesi yang dihapus (401) diperiksa tiap resume.
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Starts from the stored session; LoginScreen's callback sets it true directly, without
    // rereading the session.
    val loggedIn = remember { mutableStateOf(Session.isLoggedIn(ctx)) }
    // The observer is added for this owner, and the returned disposable receives both so it can be
    // removed when the effect leaves.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) loggedIn.value = Session.isLoggedIn(ctx)
        }
        owner.lifecycle.addObserver(observer)
        LoginObserverDisposable(owner, observer)
    }
    if (!loggedIn.value) {
        LoginScreen { loggedIn.value = true }
    } else {
        // Token FCM yang datang sebelum login didaftarkan begitu ada sesi
        LaunchedEffect(Unit) {
            // A token saved before login is registered each time the logged-in branch enters
            // composition; a failed registration is ignored.
            ctx.getSharedPreferences("rbt_driver", Context.MODE_PRIVATE).getString("fcm_token", null)
                ?.let { runCatching { Api.pushRegister(ctx, it) } }
        }
        MainScreen()
    }
}

// Layar utama: Kerja, Pendapatan, Akun; navigasi order menutupi semuanya.
@Composable
fun MainScreen() {
    val tab = remember { mutableStateOf("kerja") }
    // 0 means no navigation. NavScreen's close callback resets it to 0, and tab is kept in this
    // same scope, so the previous tab comes back.
    val navOrderId = remember { mutableStateOf(0) }
    if (navOrderId.value != 0) {
        NavScreen(navOrderId.value) { navOrderId.value = 0 }
    } else {
        Scaffold(bottomBar = {
            NavigationBar {
                listOf("kerja" to "Kerja", "pendapatan" to "Pendapatan", "akun" to "Akun").forEach { (id, label) ->
                    NavigationBarItem(tab.value == id, { tab.value = id }, icon = {}, label = { Text(label) })
                }
            }
        }) { pad ->
            Box(Modifier.padding(pad)) {
                // Any value other than "kerja" or "pendapatan" shows AkunScreen.
                when (tab.value) {
                    "kerja" -> KerjaScreen(navOrderId)
                    "pendapatan" -> PendapatanScreen()
                    else -> AkunScreen()
                }
            }
        }
    }
}
