/*
 * Stops and shuts down a text-to-speech engine held in a shared reference when its Compose effect
 * is disposed.
 */
package com.quaronia.driver

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

class NavTtsDispose(private val scope: DisposableEffectScope, private val dipakai: Ref.ObjectRef<TextToSpeech?>) : DisposableEffectResult {
    /**
     * The reference is read at dispose time, so a null engine is simply skipped.
     */
    override fun dispose() { try { dipakai.element?.stop(); dipakai.element?.shutdown() } catch (_: Throwable) {} }
}
