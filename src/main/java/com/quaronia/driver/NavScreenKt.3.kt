package com.quaronia.driver

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint

// Opens the dialer with the entered phone number; failures to start the activity are ignored.
private fun RowScope.dialPhone(phone: MutableState<String>, context: Context) {
    // A blank number never opens the dialer.
    if (phone.value.isNotBlank()) {
        runCatching {
            // NEW_TASK lets the dialer start even when context is not an Activity.
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.value))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/**
 * Assigning a new list notifies Compose readers; changing a list's contents in place would not.
 */
private fun setSteps(state: MutableState<List<NavStep>>, list: List<NavStep>) {
    state.value = list
}

private fun setRoutePoints(state: MutableState<List<GeoPoint>>, list: List<GeoPoint>) {
    state.value = list
}

private fun setText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPoint(state: MutableState<GeoPoint>, point: GeoPoint) {
    state.value = point
}

private fun setText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPhoneNumber(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setFirstPoint(state: MutableState<GeoPoint>, point: GeoPoint) {
    state.value = point
}

internal fun setSecondPoint(state: MutableState<GeoPoint>, point: GeoPoint) {
    state.value = point
}

private fun setText8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTextToSpeech(state: MutableState<TextToSpeech>, speech: TextToSpeech) {
    state.value = speech
}

@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast is never checked and the original throwable propagates unchanged;
    // the function never returns, and its return type only lets callers write throw rethrow(e).
    throw thrown as T
}
