/*
 * The hidden method is looked up by name at run time, so any failure to find it, call it or cast
 * its result gives false.
 */
package com.qualelor.ipenergizercontroller.util

import android.content.Context
import android.net.wifi.WifiManager

object HotspotUtils {
    /**
     * True while the phone's own Wi-Fi hotspot is on. There is no public API, so this calls the
     * hidden WifiManager.isWifiApEnabled and reports false when that fails.
     */
    fun isHotspotEnabled(context: Context): Boolean {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val method = wifiManager.javaClass.getMethod("isWifiApEnabled")
            // A null or non-Boolean result makes this cast throw, and the catch turns that into
            // false as well.
            method.invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            false
        }
    }
}
