package com.seldefen.puertoricoradios.network

import android.content.Context
import android.net.ConnectivityManager
import java.lang.ref.WeakReference
import player.PlayerState

/** Reads the current network state into PlayerState's online state. */
class ConnectivityChecker private constructor() {

    @Suppress("DEPRECATION")
    fun checkConnection(context: WeakReference<Context?>) {
        val manager = context.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return
        PlayerState.getInstance().onlineState.value = manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        private val instance = ConnectivityChecker()

        fun getInstance(): ConnectivityChecker = instance
    }
}
