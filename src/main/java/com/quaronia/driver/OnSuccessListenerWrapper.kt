package com.quaronia.driver

import com.google.android.gms.tasks.OnSuccessListener

/** Adapts a Kotlin function to the Play Services [OnSuccessListener] interface. */
internal class OnSuccessListenerWrapper(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(o: Any?) {
        // Result is forwarded uncast and may be null; the function casts it.
        function(o)
    }
}
