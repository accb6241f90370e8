package ru.seltebex.app.mobile

import android.app.Application

// Kicks off a self-update check at app process start.
class VrrhApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs once per process, before any activity is created.
        DeskUpdate.onAppStart(this)
    }
}
