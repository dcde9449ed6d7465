/*
 * Starts and stops the MQTT service only when connectivity broadcasts change the link state,
 * up-to-down or down-to-up, tracked in connected. Because connected starts false, the first
 * broadcast that reports a connection starts the service.
 */
package com.qualelor.ipenergizercontroller.mqtt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

class ConnectivityReceiver : BroadcastReceiver() {
    private var connected = false

    public override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            Log.d("TAG_MQTTService", "Broadcast receiver got nulls")
        }
        Log.d("TAG_MQTTService", "Broadcast receiver connection changed")
        val info = intent!!.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
        // A broadcast without network info keeps the previous state, so neither start nor stop
        // fires.
        val newConnected = if (info != null) {
            info.isConnected
        } else {
            connected
        }
        if (newConnected && !connected) {
            Log.d("TAG_FragmentData", "Starting MQTTService")
            MQTTServiceStarter.start(context!!)
        } else if (connected && !newConnected) {
            Log.d("TAG_FragmentData", "Stopping MQTTService")
            MQTTServiceStarter.stop(context!!)
        }
        connected = newConnected
    }
}
