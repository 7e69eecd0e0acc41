package com.seldefen.puertoricoradios.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.lang.ref.WeakReference
import player.PlayerState

/** Follows the default network and keeps PlayerState's online state up to date. */
class ConnectivityObserver private constructor() : ConnectivityManager.NetworkCallback() {
    private var registered = false

    fun registerNetworkCallback(context: WeakReference<Context>) {
        val c = context.get() ?: return
        ConnectivityChecker.getInstance().checkConnection(WeakReference(c))
        if (registered) return
        val manager = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerDefaultNetworkCallback(this)
        registered = true
    }

    fun unregisterNetworkCallback(manager: ConnectivityManager) {
        if (!registered) return
        manager.unregisterNetworkCallback(this)
        registered = false
    }

    override fun onAvailable(network: Network) {
        PlayerState.getInstance().onlineState.postValue(true)
    }

    override fun onLost(network: Network) {
        PlayerState.getInstance().onlineState.postValue(false)
    }

    companion object {
        private val instance = ConnectivityObserver()

        fun getInstance(): ConnectivityObserver = instance
    }
}
