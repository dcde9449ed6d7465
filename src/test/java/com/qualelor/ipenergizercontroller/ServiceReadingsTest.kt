/*
 * Checks the service from the app's side. Readings sent by a DeviceClient appear in the site list
 * row and on the details screen. A saved site with its alarm and GPIO settings comes back after
 * one harness stops and another starts. Connectivity broadcasts stop and restart MQTTService.
 * Every wait is on visible views, the activity's siteModel or the shadow application's service
 * records, never on a fixed delay.
 */
package com.qualelor.ipenergizercontroller

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import com.qualelor.ipenergizercontroller.ServiceFixture.rowText
import com.qualelor.ipenergizercontroller.ServiceFixture.waitFor
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 3, 13 and 14: live readings from the broker, sites kept across a service restart, the network followed. */
@RunWith(RobolectricTestRunner::class)
class ServiceReadingsTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.stop()

    @Test
    fun savedSiteShowsConnectedAndLiveReadingsInListAndDetails() {
        val site = ServiceFixture.site("SVCRD1", "Readings paddock")
        ServiceFixture.saveSites(site)
        DeviceClient(ServiceFixture.key(site)).use { device ->
            val activity = harness.launch()
            val status = activity.findViewById<TextView>(R.id.textViewMQTTValue)
            // The test waits for the connected label before expecting queryall?, which ties the
            // query to an established broker connection.
            waitFor("connected") { status.text == activity.getString(R.string.connected) }
            device.expect("queryall?")

            // One message carries several comma-separated pairs and ends in \n\r. All of them must
            // be parsed for the details-screen checks below.
            device.send("model=ME9000,volts=7.5,joules=12,vin=12.4,armed=1,fw=2.1.0,ipaddress=10.0.0.9\n\r")
            waitFor("the reading in the row") { rowText(activity, "Readings paddock", R.id.tv_primary) == "7.5" }
            // A lone volts update replaces only that value, and the row's primary text follows it.
            device.send("volts=6.8")
            waitFor("the change in the row") { rowText(activity, "Readings paddock", R.id.tv_primary) == "6.8" }

            ServiceFixture.row(activity, "Readings paddock")!!.findViewById<android.view.View>(R.id.rl_site_select).performClick()
            // The details screen adds units to the same readings: 6.8 shows as 6.8kV, joules 12 as
            // 12.0J and vin 12.4 as 12.4V.
            waitFor("the details screen") { activity.findViewById<TextView>(R.id.textViewReturnVoltageValue)?.text == "6.8kV" }
            assertEquals(listOf("2.1.0", "10.0.0.9", "12.0J", "12.4V"), listOf(R.id.textViewVersionValue, R.id.textViewIpAddressValue,
                R.id.textViewJoulesValue, R.id.textViewBatteryVoltageValue).map { activity.findViewById<TextView>(it).text.toString() })
        }
    }

    @Test
    fun siteAndSettingsSurviveServiceRestart() {
        val saved = ServiceFixture.site("SVCRD2", "Restart paddock", EnergiserValues.DeviceType.GPIO).apply {
            setAlarmThreshold(4); setAlarmOverCurrentThreshold(5); setDfdState(true); setRelayStuckEnabled(false)
            setInputGenerates(1, true); setInputUpper(1, 80); setInputLower(1, 20)
        }
        ServiceFixture.saveSites(saved)
        // A separate harness plays the earlier session. It is stopped before the test's own
        // harness launches, so the site has to be reloaded from storage.
        val before = AppHarness()
        val first = before.launch()
        waitFor("the saved site") { ServiceFixture.row(first, "Restart paddock") != null }
        before.stop()

        val activity = harness.launch()
        // A sticky service the system recreates is started again with no intent.
        assertEquals(Service.START_STICKY, harness.service!!.get().onStartCommand(null, 0, 2))
        waitFor("the site after the restart") { ServiceFixture.row(activity, "Restart paddock") != null }
        // The lookup uses the test's own object, so the reloaded entry has to count as equal to
        // it.
        val site = activity.siteModel!!.findEnergiser(saved)!!
        assertEquals(listOf(4, 5, 80, 20), listOf(site.getAlarmThreshold(), site.getAlarmOverCurrentThreshold(), site.getInputUpper(1), site.getInputLower(1)))
        // Input 1 was set to generate notifications and input 0 was not. Checking both shows that
        // per-input values are kept apart.
        assertEquals(listOf(true, false, true, false), listOf(site.isDfdState(), site.isRelayStuckEnabled(), site.isInputGenerating(1), site.isInputGenerating(0)))
        assertEquals(EnergiserValues.DeviceType.GPIO, site.getDeviceType())
    }

    @Test
    fun networkDownStopsTheServiceAndUpStartsIt() {
        val app = harness.app as Application
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(up: Boolean): Intent {
            // Both cases use Wi-Fi with isAvailable true, and only the state changes. Any
            // difference in the app's reaction therefore rests on connected versus disconnected.
            val info = ShadowNetworkInfo.newInstance(
                if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, if (up) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
            connectivity.setActiveNetworkInfo(info)
            return Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
        }
        // Android keeps the last CONNECTIVITY_ACTION sticky, and hands it to a receiver as it registers.
        app.sendStickyBroadcast(network(true))
        harness.launch()
        val shadowApp = shadowOf(app)
        // Clearing the record drops the start made by launch, so only starts caused by the
        // broadcasts below are seen.
        shadowApp.clearStartedServices()

        app.sendBroadcast(network(false))
        AppHarness.idle()
        assertEquals(MQTTService::class.java.name, shadowApp.nextStoppedService?.component?.className)
        // A network going down must stop the service and must not start it again.
        assertEquals(null, shadowApp.nextStartedService)

        app.sendBroadcast(network(true))
        AppHarness.idle()
        assertEquals(MQTTService::class.java.name, shadowApp.nextStartedService?.component?.className)
    }
}
