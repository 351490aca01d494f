package com.quaronia.driver

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer when the effect leaves composition.
class LoginObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // The observer stays on the owner's lifecycle until it is removed here.
        owner.lifecycle.removeObserver(observer)
    }
}
