/*
 * Plants a Timber debug tree before the first log call, then creates an AppOpenManager with this
 * application.
 */
package com.seldefen.puertoricoradios

import advertising.AppOpenManager
import android.app.Application
import logging.AppLogger
import timber.log.Timber

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        AppLogger.log("Timber: MainApplication: onCreate")
        AppOpenManager(this)
    }
}
