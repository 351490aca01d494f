package com.quaronia.driver

import android.app.Application

class RbtApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The channel exists before any push arrives, even with no screen open.
        runCatching { Notif.ensureChannel(this) }   // cegah crash builder/manifest -> tidak force-close
    }

}
