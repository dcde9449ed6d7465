/*
 * Adds double quotes unless the text already has them: My Net becomes "My Net", and a lone quote
 * character becomes three quotes.
 */
package com.qualelor.ipenergizercontroller.util

/**
 * Gives an SSID in the double-quoted form WifiInfo.getSSID() and WifiConfiguration.SSID use.
 */
object SsidFormatter {
    fun format(ssid: String): String {
        if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid
        }
        return "\"" + ssid + "\""
    }
}
