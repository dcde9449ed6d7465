/*
 * Raises each kind of alarm end to end. A site is saved, the app is launched, and a DeviceClient
 * keyed for that site waits for the app's queryall? before sending readings. Once a report has
 * reached the activity's siteModel, the test advances the service's HandlerThread so the alarm
 * timer fires. It then looks up the posted notification by title and compares its text. Because
 * start wraps every test in use, the client is closed even when an assertion fails.
 */
package com.qualelor.ipenergizercontroller

import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.qualelor.ipenergizercontroller.ServiceFixture.notification
import com.qualelor.ipenergizercontroller.ServiceFixture.passTime
import com.qualelor.ipenergizercontroller.ServiceFixture.text
import com.qualelor.ipenergizercontroller.ServiceFixture.waitFor
import com.qualelor.ipenergizercontroller.kencove.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12: each alarm, raised through the service as the app starts it, notifies when the alarm timer fires. */
@RunWith(RobolectricTestRunner::class)
class ServiceAlarmsTest {
    /**
     * tearDown stops the harness after every test, so each test gets its own launched activity and
     * service.
     */
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.stop()

    /** Starts the app with this site saved, and waits until the device (the test's client) is asked for its readings. */
    private fun start(site: EnergiserValues, test: (DeviceClient, MainActivity) -> Unit) {
        ServiceFixture.saveSites(site)
        // use closes the client when the block ends, even if an assertion inside test throws.
        DeviceClient(ServiceFixture.key(site)).use { device ->
            val activity = harness.launch()
            // Waiting for queryall? first ensures the app has subscribed and asked before any
            // reading is sent.
            device.expect("queryall?")
            test(device, activity)
        }
    }

    /** Sends readings and waits until the app's copy of the site has them; the service's timers wait meanwhile. */
    private fun report(device: DeviceClient, activity: MainActivity, site: EnergiserValues, payload: String, arrived: (EnergiserValues) -> Boolean) {
        device.send(payload)
        // The safe-call chain gives null until the model exists and holds the site. Comparing with
        // == true turns that null into false, so the wait keeps polling.
        AppHarness.waitFor(payload) { activity.siteModel?.findEnergiser(site)?.let(arrived) == true }
    }

    /**
     * Advances three seconds on the service's looper, which these tests rely on to make the alarm
     * timer run. service!! fails at once if no service was created.
     */
    private fun fireAlarmTimer() = passTime(harness.service!!.get(), 3)

    @Test
    fun lowFenceVoltageWhileArmedNotifiesAndBackInRangeWithdraws() {
        val site = ServiceFixture.site("SVCAL1", "Low paddock").apply { setAlarmThreshold(4) }
        start(site) { device, activity ->
            report(device, activity, site, "armed=1,volts=3.2") { it.getFenceVoltage() == 3.2 }
            report(device, activity, site, "volts=7.5") { it.getFenceVoltage() == 7.5 }
            fireAlarmTimer()
            assertNull(notification("Low paddock - low fence voltage"))

            // A new low reading does not notify on its own. The notification appears only after
            // the timer fires, and it carries the 3.1 reading in its text.
            report(device, activity, site, "volts=3.1") { it.getFenceVoltage() == 3.1 }
            assertNull(notification("Low paddock - low fence voltage"))
            fireAlarmTimer()
            assertEquals("Fence voltage is 3.1", text(notification("Low paddock - low fence voltage")))
        }
    }

    @Test
    fun overCurrentWithDfdOnJudgesRealCurrent() {
        val site = ServiceFixture.site("SVCAL2", "Current paddock", EnergiserValues.DeviceType.IP_MONITOR)
            .apply { setAlarmOverCurrentThreshold(5); setDfdState(true) }
        start(site) { device, activity ->
            report(device, activity, site, "amps=9,real=7") { it.getReal() == 7.0 }
            fireAlarmTimer()
            // DFD is on, so over-current is judged on real current: 7 passes the threshold of 5
            // and amps 9 plays no part. Exactly one notification with this title is expected, and
            // it cites 7.0.
            val notifications = ServiceFixture.notifications("Current paddock - over current")
            assertEquals(listOf("Real current is 7.0"), notifications.map { text(it) })
        }
    }

    @Test
    fun relayStuckErrorNotifies() {
        val site = ServiceFixture.site("SVCAL3", "Relay paddock")
        start(site) { device, activity ->
            report(device, activity, site, "error=31") { it.getError() == "31" }
            fireAlarmTimer()
            assertEquals("Relay stuck, fence voltage is N/A", text(notification("Relay paddock - relay stuck")))
        }
    }

    @Test
    fun armedStateDifferingFromTheAppsNotifies() {
        val site = ServiceFixture.site("SVCAL4", "Armed paddock").apply { setAppArmedState(1) }
        start(site) { device, activity ->
            report(device, activity, site, "armed=0") { it.getArmedState() == 0 }
            fireAlarmTimer()
            assertEquals("Requested state is Armed, device reports Disarmed", text(notification("Armed paddock - armed state mismatch")))
        }
    }

    @Test
    fun gpioInputPastItsLimitNotifies() {
        val site = ServiceFixture.site("SVCAL5", "Gate box", EnergiserValues.DeviceType.GPIO)
            .apply { setInputGenerates(2, true); setInputUpper(2, 80); setInputLower(2, 20) }
        start(site) { device, activity ->
            report(device, activity, site, "in3=90%") { it.getInputDisplay(2) == "90%" }
            fireAlarmTimer()
            val note = notification("Gate box Input 3 Alarm")
            assertEquals("Input 3 is too high, now 90%", text(note))
            // The tap carries the site's values, which come back whole through a parcel.
            val parcel = Parcel.obtain()
            parcel.writeParcelable(shadowOf(note!!.contentIntent).savedIntent.getParcelableExtra<EnergiserValues>("ENERGISER_VALUES_PARCEL"), 0)
            // The parcel must be rewound to position 0 before reading, or readParcelable would
            // start after the written data.
            parcel.setDataPosition(0)
            val carried = parcel.readParcelable<EnergiserValues>(EnergiserValues::class.java.classLoader)!!
            parcel.recycle()
            assertEquals(listOf("Gate box", "90%", 80, true), listOf(carried.getSiteName(), carried.getInputDisplay(2), carried.getInputUpper(2), carried.isInputGenerating(2)))
            // Rebuilding the key from the carried serial and password shows the credentials
            // survived the parcel as well.
            assertEquals(ServiceFixture.key(site), DeviceKeyGenerator.createKey(carried.getSerialno(), carried.getPassword()))
        }
    }

    @Test
    fun deviceSilentAfterACommandIsMarkedUnseen() {
        val site = ServiceFixture.site("SVCAL6", "Silent paddock")
        start(site) { device, activity ->
            report(device, activity, site, "volts=7.0") { it.getFenceVoltage() == 7.0 && it.isCanSeeIPEnergiser() }
            // This is a lambda, so each poll looks the row up again instead of keeping a view that
            // may have been rebound.
            val name = { ServiceFixture.row(activity, "Silent paddock")?.findViewById<TextView>(R.id.tv_site_name) }
            waitFor("the row") { name() != null }
            ServiceFixture.row(activity, "Silent paddock")!!.findViewById<View>(R.id.btn_on).performClick()
            // Tapping On sends armed=1. The client confirms it arrives but never replies.
            device.expect("armed=1")

            // Eleven seconds pass on the service's looper with no answer. The test then expects
            // the row in the secondary text colour and "disconnected" on the details screen.
            passTime(harness.service!!.get(), 11)
            val grey = ContextCompat.getColor(activity, R.color.secondary_text)
            waitFor("the row greyed") { name()?.currentTextColor == grey }
            ServiceFixture.row(activity, "Silent paddock")!!.findViewById<View>(R.id.rl_site_select).performClick()
            waitFor("disconnected on the details screen") {
                activity.findViewById<TextView>(R.id.textViewSiteName)?.text == "Silent paddock - " + activity.getString(R.string.disconnected)
            }
        }
    }
}
