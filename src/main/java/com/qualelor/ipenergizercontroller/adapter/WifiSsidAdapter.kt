/*
 * Shows Wi-Fi scan results by SSID in a spinner. The closed view and each drop-down entry are
 * built the same way by one helper, which inflates spinner_ssid and puts the result's SSID into
 * its text view.
 */
package com.qualelor.ipenergizercontroller.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.qualelor.ipenergizercontroller.fragments.SiteHost
import com.qualelor.ipenergizercontroller.kencove.R

class WifiSsidAdapter(
    context: Context,
    siteHost: SiteHost,
    resource: Int,
    private val ssidList: List<ScanResult>
) : ArrayAdapter<ScanResult>(context, resource, ssidList) {

    @SuppressLint("InflateParams")
    private fun createSsidView(position: Int, cv: View?, parent: ViewGroup): View {
        // getOrNull gives null for an out-of-range position, which leaves the label unset instead
        // of throwing.
        val currentItem = ssidList.getOrNull(position)
        val l = LayoutInflater.from(context)
        // attachToRoot is false so that the spinner, not the inflater, attaches the row.
        val retValue = l?.inflate(R.layout.spinner_ssid, parent, false)
        val myTextView = retValue?.findViewById<TextView>(R.id.ssid_name)
        myTextView?.text = currentItem?.SSID
        // If inflation gives null, an empty View is returned so that the adapter still gets a
        // non-null view.
        return retValue ?: View(context)
    }

    override fun getDropDownView(position: Int, cv: View?, parent: ViewGroup): View {
        return createSsidView(position, cv, parent)
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        return createSsidView(position, cv, parent)
    }
}
