package com.seldefen.puertoricoradios

import advertising.AppOpenManager
import android.app.Application
import logging.AppLogger

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppLogger.log("Timber: MainApplication: onCreate")
        // Created once per process at startup; the instance is not stored here.
        AppOpenManager(this)
    }
}
