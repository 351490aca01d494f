package com.quaronia.driver

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.maps.MapView
import org.osmdroid.util.GeoPoint

// Map, instruction banner, floating buttons, bottom sheet and chat overlay of the navigation screen.
@Composable
private fun NavScreenContent(
    view: MapView,
    orderId: Int,
    step: NavStep?,
    calculating: MutableState<Boolean>,
    maneuverDistance: MutableState<Int>,
    instruction: MutableState<String>,
    soundOn: MutableState<Boolean>,
    tts: MutableState<TextToSpeech?>,
    indonesianVoiceAvailable: MutableState<Boolean>,
    steps: MutableState<List<NavStep>>,
    stepIndex: MutableState<Int>,
    following: MutableState<Boolean>,
    destination: MutableState<GeoPoint?>,
    context: Context,
    chatName: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    sheetContent: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // The same MapView instance is handed back to Compose on every call. The update block is
        // empty, so recomposition never pushes state into the map; camera and route changes must
        // be applied to the view directly.
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize(), update = { })

        // statusBarsPadding comes after the background, so the gradient fills the area behind the
        // status bar while the banner content stays below it.
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .shadow(14.dp, RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
                .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF5B21B6), Color(0xFF4C1D95))))
                .statusBarsPadding()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // While a route is being computed, a spinner replaces the maneuver arrow, and
                    // the text column below shows the same state.
                    if (calculating.value) {
                        CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                    } else {
                        // With no current step, empty text and modifier are passed, so manuverDari
                        // must cope with blanks.
                        PanahManuver(manuverDari(step?.text ?: "", step?.mod ?: ""), Modifier.size(38.dp), Color.White)
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    if (calculating.value) {
                        Text(
                            "Menghitung rute\u2026",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                        )
                        Text(
                            "Menyesuaikan dengan jalan Anda",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    } else {
                        // A distance of zero or less is shown as a dash rather than "0".
                        Text(
                            if (maneuverDistance.value > 0) jarakStr(maneuverDistance.value) else "\u2014",
                            color = Color.White,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = (-1).sp,
                        )
                        // Fallback order is current step text, then a non-blank instruction, then
                        // a placeholder.
                        Text(
                            step?.text ?: if (!instruction.value.isBlank()) instruction.value else "Menyiapkan rute\u2026",
                            color = Color.White.copy(alpha = 0.95f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 18.sp,
                            maxLines = 2,
                        )
                    }
                }
                // Toggles voice guidance; muting also cuts off the current announcement.
                Box(
                    Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.16f))
                        .tekan {
                            soundOn.value = !soundOn.value
                            if (!soundOn.value) {
                                // tts may still be null before the engine is ready. Unmuting does
                                // not replay the cut-off announcement.
                                tts.value?.stop()
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (soundOn.value) "\uD83D\uDD0A" else "\uD83D\uDD07", fontSize = 19.sp)
                }
            }
            // The missing-voice warning is shown only while sound is on, since it is irrelevant
            // when muted.
            if (!indonesianVoiceAvailable.value && soundOn.value) {
                Text(
                    "\u26A0\uFE0F Suara Indonesia belum ada di HP ini \u2014 pasang Google Text-to-Speech + bahasa Indonesia.",
                    Modifier.padding(top = 6.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                )
            }
            // Preview of the maneuver after the current one.
            if (steps.value.size > 1 && stepIndex.value < steps.value.size - 1) {
                // The guard above keeps stepIndex + 1 inside the list. With 5 steps, index 3
                // previews step 4, and index 4 (the last step) shows no preview.
                val next = steps.value[stepIndex.value + 1]
                Row(
                    Modifier
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "LALU",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    )
                    Spacer(Modifier.width(9.dp))
                    PanahManuver(manuverDari(next.text, next.mod), Modifier.size(15.dp), Color.White.copy(alpha = 0.92f))
                    Spacer(Modifier.width(7.dp))
                    Text(
                        next.text,
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        // Re-centre button, shown only while the camera is not following the driver.
        if (!following.value) {
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(KARTU)
                    .tekan { following.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Text("\uD83C\uDFAF", fontSize = 22.sp)
            }
        }

        // The external-navigation button appears only once a destination is known.
        destination.value?.let { point ->
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 14.dp, bottom = 230.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(KARTU)
                    .shadow(6.dp, RoundedCornerShape(99.dp))
                    .tekan { openGoogleMaps(point, context) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "\uD83E\uDDED  Google Maps",
                    color = Color(0xFF1A73E8),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Box draws children in order, so the sheet sits above the map and side buttons.
        Surface(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            color = KARTU,
            shadowElevation = 20.dp,
        ) {
            sheetContent()
        }

        // The chat overlay is the last child, so it covers the whole screen, including the sheet.
        if (chatOpen.value) {
            ChatScreen(orderId, chatName.value) { chatOpen.value = false }
        }
    }
}

// Opens turn-by-turn navigation in the Google Maps app, falling back to the web directions page.
private fun BoxScope.openGoogleMaps(point: GeoPoint, context: Context) {
    try {
        // mode=d asks for driving directions. setPackage limits the intent to the Maps app, so if
        // that app is missing, startActivity throws and the web fallback runs.
        val uri = Uri.parse("google.navigation:q=${point.latitude},${point.longitude}&mode=d")
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Throwable) {
        // This is the same driving route as a web URL. If nothing can open it either, the tap does
        // nothing.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${point.latitude},${point.longitude}&travelmode=driving")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
        }
    }
}
