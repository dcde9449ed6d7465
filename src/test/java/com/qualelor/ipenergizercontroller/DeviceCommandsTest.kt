/*
 * Checks that taps on the site list and on the details screen publish the right commands, with a
 * DeviceClient keyed from the site's serial and password reading them and replying as a device
 * would. start saves one site, launches the app, waits for its queryall? and answers it, so every
 * test begins with readings shown. Each tap is followed by expect, which blocks until that exact
 * command arrives, and replies go out through send; waitFor then polls the screen until the reply
 * shows.
 */
package com.qualelor.ipenergizercontroller

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualelor.ipenergizercontroller.EnergiserValues.DeviceType
import com.qualelor.ipenergizercontroller.adapter.SiteListAdapter
import com.qualelor.ipenergizercontroller.fragments.DeviceDetailsFragment
import com.qualelor.ipenergizercontroller.fragments.FragmentSite
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Arm, disarm and GPIO outputs from the site list and the details screen, the test's client playing the device. */
@RunWith(RobolectricTestRunner::class)
class DeviceCommandsTest {
    private val harness = AppHarness()
    /**
     * Null until start creates one; it is closed after the harness stops.
     */
    private var device: DeviceClient? = null

    @After
    fun tearDown() {
        harness.stop()
        device?.close()
    }

    /** Saves one site, launches the app and answers its first query with these readings. */
    private fun start(serial: String, password: String, type: DeviceType, readings: String): MainActivity {
        SiteSupport.save(SiteSupport.site(serial, password, "Site $serial", type))
        // The key both sides use in the controller/ and wifi/ topics.
        val client = DeviceClient(DeviceKeyGenerator.createKey(serial, password)!!).also { device = it }
        val activity = harness.launch()
        // The app's first query once it is connected.
        client.expect("queryall?")
        client.send(readings)
        // Waits until the model from the readings appears: model=ME9000,volts=7.1,armed=0 gives
        // ME9000, the text after model= and before the next comma; singleOrNull requires exactly
        // one site.
        AppHarness.waitFor("the readings") { activity.siteModel!!.getEnergisers().singleOrNull()?.getConvertedModel() == readings.substringAfter("model=").substringBefore(",") }
        return activity
    }

    /**
     * Row 0 of the site list.
     */
    private fun MainActivity.rowView(id: Int): View = SiteSupport.row(this, 0).findViewById(id)

    private fun MainActivity.openDetails() {
        rowView(R.id.rl_site_select).performClick()
        AppHarness.waitFor("the details screen") { supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) is DeviceDetailsFragment && findViewById<View>(R.id.buttonArm) != null }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listRowOnAndOffArmAndDisarmAndTheAnswerShowsInTheRow() {
        val activity = start("SD5001", "pwsd51", DeviceType.IP_ENERGIZER, "model=ME9000,volts=7.1,armed=0")
        val disarmed = activity.getString(R.string.btn_disarm)
        // While the device is disarmed, the row's main field shows the disarm label instead of a
        // reading.
        AppHarness.waitFor("the row to show disarmed") { (activity.rowView(R.id.tv_primary) as TextView).text == disarmed }

        activity.rowView(R.id.btn_on).performClick()
        device!!.expect("armed=1")
        device!!.send("armed=1")
        // The armed reply carries no volts, so the row shows 7.1 from the first readings.
        AppHarness.waitFor("the row to show the voltage") { (activity.rowView(R.id.tv_primary) as TextView).text == "7.1" }

        activity.rowView(R.id.btn_off).performClick()
        device!!.expect("armed=0")
        device!!.send("armed=0")
        AppHarness.waitFor("the row to show disarmed") { (activity.rowView(R.id.tv_primary) as TextView).text == disarmed }
    }

    @Test
    fun aRowReusedFromAGpioRowShowsTheEnergisersOwnButtonsAndVoltage() {
        // A GPIO site whose output 0 is disabled, stored as GPIOState JSON.
        val gate = SiteSupport.site("SD5004", "pwsd54", "Gate", DeviceType.GPIO).put("gpio", GPIOState().apply { setOutputEnabled(0, false) }.toJson())
        SiteSupport.save(gate, SiteSupport.site("SD5005", "pwsd55", "Paddock", DeviceType.IP_ENERGIZER))
        val activity = harness.launch()
        AppHarness.waitFor("both rows") { SiteSupport.rowCount(activity) == 2 }
        // As the list does on a scroll, one holder shows the GPIO row and then the energiser's.
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = recycler.adapter as SiteListAdapter
        // One holder is bound twice, first to the GPIO row and then to the other row, which with
        // two rows is at 1 - gpio.
        val holder = adapter.onCreateViewHolder(recycler, 0)
        val gpio = activity.siteModel!!.getEnergisers().indexOfFirst { it.getDeviceType() == DeviceType.GPIO }
        adapter.onBindViewHolder(holder, gpio)
        // The GPIO row hides the on button.
        assertEquals(View.GONE, holder.onButtonView!!.visibility)
        adapter.onBindViewHolder(holder, 1 - gpio)
        // Binding the energiser must undo everything the GPIO row changed.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(holder.onButtonView!!.visibility, holder.offButtonView!!.visibility, holder.primaryValueView!!.visibility))
        assertEquals(activity.getString(R.string.on), holder.onButtonView!!.text)
    }

    @Test
    fun detailsArmAndDisarmFollowReadingsAreDisabledWhileBrokerIsDisconnectedAndLeaveWhenDeviceIsDeleted() {
        val activity = start("SD5002", "pwsd52", DeviceType.IP_ENERGIZER, "model=ME9000,volts=7.1,vin=12.5,armed=0")
        // The broker is connected first, so the disabling and enabling below come only from the
        // reports.
        AppHarness.waitFor("the broker connection") { activity.serviceController!!.active }
        activity.openDetails()
        val arm = activity.findViewById<Button>(R.id.buttonArm)
        val disarm = activity.findViewById<Button>(R.id.buttonDisarm)
        // From armed=0 in the first readings.
        assertEquals(activity.getString(R.string.disarmed), activity.text(R.id.textViewArmedStateValue))

        arm.performClick()
        device!!.expect("armed=1")
        device!!.send("armed=1")
        AppHarness.waitFor("armed shown") { activity.text(R.id.textViewArmedStateValue) == activity.getString(R.string.armed) }
        disarm.performClick()
        device!!.expect("armed=0")
        device!!.send("armed=0,volts=6.4,vin=11.8")
        // One reply can carry several values, and the screen adds kV to the return voltage and V
        // to the battery voltage.
        AppHarness.waitFor("the new readings") {
            activity.text(R.id.textViewArmedStateValue) == activity.getString(R.string.disarmed) &&
                activity.text(R.id.textViewReturnVoltageValue) == "6.4kV" && activity.text(R.id.textViewBatteryVoltageValue) == "11.8V"
        }

        // What the service tells the app when it loses the broker, and when it has it again.
        val report = MQTTService::class.java.getDeclaredMethod("sendConnectionState", Boolean::class.java).apply { isAccessible = true }
        // Calls the service's private report as the service would on losing the broker, and then
        // again on getting it back.
        report.invoke(harness.service!!.get(), false)
        AppHarness.waitFor("arm and disarm disabled") { !arm.isEnabled && !disarm.isEnabled }
        report.invoke(harness.service!!.get(), true)
        AppHarness.waitFor("arm and disarm enabled") { arm.isEnabled && disarm.isEnabled }

        // Its device deleted (as the delete dialog asks the service), the details screen returns to the list.
        activity.serviceController!!.sendDeleteValues(activity.siteModel!!.getEnergisers()[0])
        AppHarness.waitFor("the site list") { activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) is FragmentSite }
    }

    @Test
    fun gpioOutputsFromDetailsAndOutput1FromTheListRow() {
        val activity = start("SD5003", "pwsd53", DeviceType.GPIO, "model=GP4,in1=45%,out1=0,out2=0,out3=0,out4=0")
        // The output buttons show once the GPIO readings arrive.
        AppHarness.waitFor("the row's output buttons") { activity.rowView(R.id.btn_off).isShown }
        // The row's buttons drive output 1 only.
        activity.rowView(R.id.btn_on).performClick()
        device!!.expect("out1=1")
        activity.rowView(R.id.btn_off).performClick()
        device!!.expect("out1=0")

        activity.openDetails()
        val on = listOf(R.id.btnOnOut1, R.id.btnOnOut2, R.id.btnOnOut3, R.id.btnOnOut4)
        val off = listOf(R.id.btnOffOut1, R.id.btnOffOut2, R.id.btnOffOut3, R.id.btnOffOut4)
        val pulse = listOf(R.id.btnActOut1, R.id.btnActOut2, R.id.btnActOut3, R.id.btnActOut4)
        // n from 0 to 3 maps to outputs 1 to 4.
        for (n in 0..3) {
            activity.findViewById<View>(on[n]).also { assertTrue(it.isShown) }.performClick()
            device!!.expect("out${n + 1}=1")
            activity.findViewById<View>(off[n]).performClick()
            device!!.expect("out${n + 1}=0")
        }
        // p on every output brings up the pulse buttons, and the new in1 value confirms the reply
        // was read.
        device!!.send("out1=p,out2=p,out3=p,out4=p,in1=70%")
        AppHarness.waitFor("pulse outputs shown") { pulse.all { activity.findViewById<View>(it).isShown } && activity.text(R.id.textViewIn1Value) == "70%" }
        // An output in state p shows On.
        assertEquals("On", activity.text(R.id.textViewOut4Value))
        for (n in 0..3) {
            activity.findViewById<View>(pulse[n]).performClick()
            device!!.expect("out${n + 1}=p")
        }

        SiteSupport.menu(activity, R.id.action_home)
        AppHarness.waitFor("the site list") { activity.findViewById<View>(R.id.rl_add_site) != null && SiteSupport.rowCount(activity) == 1 }
        val activate = activity.rowView(R.id.btn_on) as Button
        // With output 1 in state p, the row offers activate and hides off, and activate sends
        // out1=p.
        assertEquals(activity.getString(R.string.activate), activate.text)
        assertFalse(activity.rowView(R.id.btn_off).isShown)
        activate.performClick()
        device!!.expect("out1=p")
    }
}
