/*
 * Receives Wi-Fi scan broadcasts. When results are fresh and the enabled LiveData is true, it
 * passes the scan list, with duplicate SSIDs removed, to the callback once. It then clears the
 * flag so later broadcasts are ignored until it is set again.
 */
package com.qualelor.ipenergizercontroller.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData

class WifiScanReceiver(
    private var updateSSIDList: (List<ScanResult>) -> Unit,
    private val wifiManager: WifiManager,
    private var enabled: MutableLiveData<Boolean>
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // EXTRA_RESULTS_UPDATED exists from API 23; on older versions every broadcast counts as
        // fresh.
        val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) intent.getBooleanExtra(
            WifiManager.EXTRA_RESULTS_UPDATED,
            false
        )
        else true
        if (success) {
            Log.d("BroadcastRxWifiScanner", "Got fresh SSIDs")
            if (enabled.value == true) {
                enabled.value = false
                // One entry per SSID, first occurrence wins
                updateSSIDList(wifiManager.scanResults?.distinctBy { it.SSID }.orEmpty())
            }
        } else {
            Log.d("BroadcastRxWifiScanner", "Got stale SSIDs")
        }
    }
}
