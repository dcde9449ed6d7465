/*
 * Drives MainActivity through configuring a device. The drawer's Configure device item starts a
 * Wi-Fi scan behind a progress dialog, the test answers it with shadow scan results, and the
 * Configure screen then sends the form to a local HTTP server listening where connectionURL
 * points. Each helper waits with the clock running, so the order is: launch, open the drawer item,
 * answer the scan, fill and submit, then read the dialog's messages and press OK. The
 * HotspotWifiManager shadow and the Wi-Fi shadow's settings steer the failure paths, and tearDown
 * resets the static hotspot flag and stops the server.
 */
package com.qualelor.ipenergizercontroller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.ProgressDialogFragment
import com.qualelor.ipenergizercontroller.fragments.ConfigureIpEnergizerFragment
import com.qualelor.ipenergizercontroller.fragments.FragmentSite
import com.qualelor.ipenergizercontroller.kencove.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiManager
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue

/** Jobs 11 and 16: configuring a new device over Wi-Fi, from the drawer and from the view model's scan. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConfigureDeviceTest.HotspotWifiManager::class])
class ConfigureDeviceTest {
    /** Robolectric's WifiManager, plus the hidden isWifiApEnabled that HotspotUtils reaches by reflection. */
    @Implements(WifiManager::class)
    class HotspotWifiManager : ShadowWifiManager() {
        /**
         * Robolectric answers the hidden call with the shared flag, so HotspotUtils sees the
         * hotspot state each test sets.
         */
        @Implementation
        fun isWifiApEnabled() = hotspot

        /**
         * Static, so it outlives a single test; tearDown clears it.
         */
        companion object { var hotspot = false }
    }

    private val harness = AppHarness()
    private val app = harness.app
    private val wifi = app.getSystemService(WifiManager::class.java)
    private val deviceSsid = app.getString(R.string.ssid)
    private lateinit var activity: MainActivity
    /**
     * Each distinct message the progress dialog showed, in order; it is reported when a wait
     * fails.
     */
    private val shown = mutableListOf<String>()
    private var server: HttpServer? = null
    /**
     * The raw query string of every request the configuration page received.
     */
    private val queries = LinkedBlockingQueue<String>()

    @After
    fun tearDown() {
        HotspotWifiManager.hotspot = false
        harness.stop()
        // The server exists only in tests that called startConfigPage; 0 stops it without delay.
        server?.stop(0)
    }

    /** The device's configuration page: records each query it gets. */
    private fun startConfigPage() {
        // Host, port and path come from connectionURL, so the app's request lands on this server.
        val url = URI(app.getString(R.string.connectionURL))
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            // rawQuery keeps the percent-encoding, so the asserts see exactly what the app sent.
            createContext(url.path) { exchange ->
                queries.add(exchange.requestURI.rawQuery)
                // Status 200 with length -1 sends no response body.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
    }

    /**
     * Null when no dialog with that tag is added.
     */
    private fun progress() = activity.supportFragmentManager.findFragmentByTag("configureIpDevice") as ProgressDialogFragment?

    private fun progressShowing() = progress()?.dialog?.isShowing == true

    /** Waits, with the main clock running, until the progress dialog shows this message; records the messages seen. */
    private fun expectMessage(message: String) = try {
        SiteSupport.waitTicking("the message \"$message\"") {
            progress()?.dialog?.findViewById<TextView>(R.id.tv_progress_text)?.text?.toString()?.let {
                // Only changes are recorded, so a message that stays up across many polls appears
                // once.
                if (shown.lastOrNull() != it) shown.add(it)
            }
            shown.lastOrNull() == message
        }
    } catch (e: AssertionError) {
        // Keeps the original failure text and adds every message seen, which shows where the flow
        // went instead.
        throw AssertionError("${e.message}; shown: $shown")
    }

    /**
     * Fails at once when there is no dialog or no positive button.
     */
    private fun pressOk() = progress()!!.positiveButton!!.performClick()

    private fun configureFromDrawer() {
        // Cleared first, so a message from an earlier run cannot satisfy the next expectMessage.
        shown.clear()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_configure_device, 0)
    }

    /** Once the configure scan waits for results (a second receiver beside the view model's), they answer it. */
    private fun answerScan(vararg ssids: String, updated: Boolean = true) {
        SiteSupport.waitTicking("the scan to start") {
            // Results sent before this would reach only the view model's receiver and leave the
            // configure scan waiting.
            shadowOf(app as android.app.Application).registeredReceivers.count { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) } == 2
        }
        results(*ssids, updated = updated)
    }

    /** The networks in range answer a scan. */
    private fun results(vararg ssids: String, updated: Boolean = true) {
        // BSSIDs built from the index stay distinct for up to ten SSIDs.
        shadowOf(wifi).setScanResults(ssids.mapIndexed { i, ssid -> ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0$i", "[WPA2]", -50, 2412) })
        // With updated false, the broadcast reports a scan that produced no fresh results.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated))
    }

    /**
     * WifiInfo then reports this SSID, as if the phone had joined that network.
     */
    private fun phoneOn(ssid: String) =
        shadowOf(wifi).setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())

    /** Launches the app and walks Configure device from the drawer to the Configure screen. */
    private fun openConfigureScreen(): ConfigureIpEnergizerFragment {
        // Granted before launch, so the drawer item goes straight to scanning instead of asking
        // for permission.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = harness.launch()
        configureFromDrawer()
        expectMessage("Scanning Wi-Fi networks..")
        // The device's own network plus two home networks.
        answerScan(deviceSsid, "Home A", "Home B")
        expectMessage(app.getString(R.string.scanComplete))
        // The dialog can still be showing over the new screen after scanComplete, so the wait
        // covers both.
        SiteSupport.waitTicking("the Configure screen") { screen() is ConfigureIpEnergizerFragment && !progressShowing() }
        return screen() as ConfigureIpEnergizerFragment
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main)

    private fun fill(ssid: String, password: String, serial: String, devicePassword: String) {
        // requireView throws when the current screen has no view.
        val view = screen()!!.requireView()
        view.findViewById<EditText>(R.id.et_ssid_name).setText(ssid)
        view.findViewById<EditText>(R.id.et_ssid_password).setText(password)
        view.findViewById<EditText>(R.id.et_device_serialno).setText(serial)
        view.findViewById<EditText>(R.id.et_device_password).setText(devicePassword)
        shown.clear()
        view.findViewById<android.view.View>(R.id.btn_submit).performClick()
    }

    @Test
    fun configureDeviceScansThenListsTheHomeNetworks() {
        val fragment = openConfigureScreen()

        val spinner = fragment.requireView().findViewById<Spinner>(R.id.ssid_spinner)
        // The device's own network is left out, and the home networks keep their scan order.
        assertEquals(listOf("Home A", "Home B"), (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as android.net.wifi.ScanResult).SSID })
        // The first listed network is filled into the name field.
        assertEquals("Home A", fragment.requireView().findViewById<EditText>(R.id.et_ssid_name).text.toString())
    }

    @Test
    fun goodInputSendsTheEncodedQueryThenOffersTheSiteWithItsCredentials() {
        startConfigPage()
        openConfigureScreen()
        // Set after the scan, so the submit finds the phone on the device's own network.
        phoneOn(deviceSsid)

        fill("Home A&B", "p@ss word+1", "CFG701", "cfgpw7")
        expectMessage(app.getString(R.string.ipenergizerconfigurer_successfully_configured))
        // The device password goes out as the key made from the serial and password, not as typed.
        val devpwd = DeviceKeyGenerator.createKey("CFG701", "cfgpw7")!!
        // The query is form-encoded: space becomes +, & becomes %26, @ becomes %40 and + becomes
        // %2B, so Home A&B reads Home+A%26B and p@ss word+1 reads p%40ss+word%2B1.
        assertEquals("ssid=Home+A%26B&passwd=p%40ss+word%2B1&engName=testName&devpwd=$devpwd", queries.poll())

        // OK leads to the site list, with the add-site dialog holding the serial and password just
        // sent.
        pressOk()
        SiteSupport.waitTicking("the site list") { screen() is FragmentSite && !progressShowing() }
        val add = activity.supportFragmentManager.findFragmentByTag("TAG_DiaFraAddSite") as AddSiteDialogFragment
        assertEquals("CFG701", add.dialog!!.findViewById<EditText>(R.id.et_serialno).text.toString())
        assertEquals("cfgpw7", add.dialog!!.findViewById<EditText>(R.id.et_password).text.toString())
    }

    @Test
    fun fieldChecksReportTheFirstFailingRuleAndSendNothing() {
        openConfigureScreen()

        // Each refused submit shows a toast naming the reason.
        fun reason(ssid: String, password: String, serial: String, devicePassword: String): String {
            fill(ssid, password, serial, devicePassword)
            return ShadowToast.getTextOfLatestToast()
        }
        // Both of the next checks use an empty SSID: a 7-character password gives reason1, and an
        // empty one gives reason2.
        assertEquals(app.getString(R.string.fragment_configure_ipenergizer_reason1), reason("", "1234567", "CFG702", "cfgpw7"))
        assertEquals(app.getString(R.string.fragment_configure_ipenergizer_reason2), reason("", "", "CFG702", "cfgpw7"))
        // With an SSID and an 8-character password in place, a 5-character serial with a
        // 4-character device password gives reason3, and a full serial with a 5-character device
        // password gives reason4.
        assertEquals(app.getString(R.string.fragment_configure_ipenergizer_reason3), reason("Home A", "12345678", "CFG70", "cfgp"))
        assertEquals(app.getString(R.string.fragment_configure_ipenergizer_reason4), reason("Home A", "12345678", "CFG702", "cfgp7"))
        // Runs pending work first, so a dialog posted by any of the submits would already be
        // showing.
        AppHarness.idle()
        assertFalse(progressShowing())
    }

    @Test
    fun submitOffTheDeviceWifiAsksToJoinItAndSendsNothing() {
        startConfigPage()
        openConfigureScreen()
        // The phone is on a home network, not on the device's.
        phoneOn("Home A")

        fill("Home A", "12345678", "CFG703", "cfgpw7")
        // Two messages, each closed with OK, name the device network to join before the dialog
        // closes.
        expectMessage(String.format(app.getString(R.string.api29), deviceSsid))
        pressOk()
        expectMessage(String.format(app.getString(R.string.api29_2), deviceSsid))
        pressOk()
        SiteSupport.waitTicking("the dialog to close") { !progressShowing() }
        // The configuration page received no request.
        assertTrue(queries.isEmpty())
    }

    @Test
    fun scanFailuresEachShowTheirMessage() {
        // No permission is granted here, so the first attempt asks for it.
        activity = harness.launch()
        fun fails(message: String) {
            expectMessage(message)
            pressOk()
            SiteSupport.waitTicking("the dialog to close") { !progressShowing() }
            assertTrue(screen() is FragmentSite)
        }

        configureFromDrawer()
        // 4321 is the request code of MainActivity's permission request.
        SiteSupport.waitTicking("the permission request") { shadowOf(activity).lastRequestedPermission?.requestCode == 4321 }
        // Denies it, as the system dialog would.
        activity.onRequestPermissionsResult(4321, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        fails(app.getString(R.string.unableToGetPermissions))

        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the hotspot on, the flow ends with turnOffAP; the flag is reset right after so
        // later cases get past that check.
        HotspotWifiManager.hotspot = true
        configureFromDrawer()
        fails(app.getString(R.string.turnOffAP))
        HotspotWifiManager.hotspot = false

        // Wi-Fi is off and not modifiable, so the app cannot turn it on.
        wifi.isWifiEnabled = false
        shadowOf(wifi).setWifiModifiable(false)
        configureFromDrawer()
        fails(app.getString(R.string.unabledToTurnOnWifi))
        // Made modifiable again, so the later cases get past this check.
        shadowOf(wifi).setWifiModifiable(true)

        configureFromDrawer()
        // An empty scan that reports no fresh results.
        answerScan(updated = false)
        fails(app.getString(R.string.noWiFiFound))

        // startScan now fails, which gives the same message without any results being sent.
        shadowOf(wifi).setStartScanSucceeds(false)
        configureFromDrawer()
        fails(app.getString(R.string.noWiFiFound))
    }

    @Test
    fun viewModelScanOpensConfigureOnlyWhenTheDeviceWifiIsSeen() {
        activity = harness.launch()
        fun scan(vararg ssids: String) {
            // The location settings screen returns OK: MainActivity starts the view model's scan.
            val settings = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // Request code 1 answered with OK, as when the user comes back from the location
            // settings screen.
            activity.startActivityForResult(settings, 1)
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
            // The scanning dialog must be added before results are sent.
            AppHarness.waitFor("the scanning dialog") { activity.supportFragmentManager.findFragmentByTag("wifiScanner")?.isAdded == true }
            results(*ssids)
            SiteSupport.waitTicking("the scanning dialog to close") { activity.supportFragmentManager.findFragmentByTag("wifiScanner") == null }
        }

        scan("Home A", "Home B")
        // When the device's network is missing, a toast says so and the site list stays.
        assertEquals(app.getString(R.string.failed_to_find_ipenergizer), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is FragmentSite)

        scan("Farm Office", deviceSsid, "Barn WiFi")
        val spinner = (screen() as ConfigureIpEnergizerFragment).requireView().findViewById<Spinner>(R.id.ssid_spinner)
        // Seeing the device's network opens the Configure screen, which lists the other networks
        // in scan order.
        assertEquals(listOf("Farm Office", "Barn WiFi"), (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as android.net.wifi.ScanResult).SSID })
    }
}
