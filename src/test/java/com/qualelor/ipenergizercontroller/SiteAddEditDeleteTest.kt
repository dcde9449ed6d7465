/*
 * Exercises site management through the app's real screens. The add-site dialog is tried with a
 * device that answers, one that stays silent, and a site already saved. The edit dialog is tried
 * for monitor and GPIO sites, and deletion is done from the Edit sites screen. Each outcome is
 * checked in the dialog's info text, the service's model via SiteSupport.model, the site-list rows
 * and the stored JSON. The edit tests then destroy the service and create a new one, to show the
 * change was saved rather than only held in memory.
 */
package com.qualelor.ipenergizercontroller

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.qualelor.ipenergizercontroller.SiteSupport.model
import com.qualelor.ipenergizercontroller.SiteSupport.waitTicking
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.DeleteSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.EditSiteFragment
import com.qualelor.ipenergizercontroller.fragments.EditSitesFragment
import com.qualelor.ipenergizercontroller.fragments.FragmentSite
import com.qualelor.ipenergizercontroller.kencove.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Adding, editing and deleting sites through the app's dialogs and lists, the service and the broker. */
@RunWith(RobolectricTestRunner::class)
class SiteAddEditDeleteTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.stop()

    /**
     * single throws when no dialog, or more than one, of this type is showing, so a test fails
     * instead of acting on the wrong dialog.
     */
    private inline fun <reified T : DialogFragment> shown(activity: MainActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().single { it.dialog?.isShowing == true }

    /** Opens the add-site dialog from the drawer, or from the list's "add site" row, and submits this input. */
    private fun MainActivity.addSite(name: String, serial: String, password: String, fromRow: Boolean = false): AddSiteDialogFragment {
        // When fromRow is set, the add-site row must be visible, which holds only while the site
        // list is on screen.
        if (fromRow) findViewById<View>(R.id.rl_add_site).also { assertTrue(it.isShown) }.performClick() else SiteSupport.menu(this, R.id.action_add_site)
        AppHarness.idle()
        // The dialog fragment arrives through a fragment transaction, so the looper is idled
        // before looking for it.
        val dialog = shown<AddSiteDialogFragment>(this)
        dialog.etSiteName.setText(name)
        dialog.etSerialno.setText(serial)
        dialog.etPasscode.setText(password)
        (dialog.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The dialog is returned so the caller can read its info text and press its buttons after
        // submitting.
        return dialog
    }

    @Test
    fun addingSiteTheDeviceAnswersEndsInAddedAndConfigureOpensItsEditDialog() {
        val activity = SiteSupport.launchConnected(harness)
        // The client for SA4001 is opened before the dialog is submitted, so the app's queryall?
        // reaches it.
        DeviceClient(DeviceKeyGenerator.createKey("SA4001", "pwsa41")!!).use { device ->
            val dialog = activity.addSite("Paddock", "SA4001", "pwsa41")
            device.expect("queryall?")
            device.send("model=ME9000,volts=7.2,armed=0")
            // The info text changes to the success string only once the device's reply has been
            // handled.
            waitTicking("added") { dialog.tvInfo.text == activity.getString(R.string.add_site_success) }
            // The service now holds the name typed into the dialog for this serial.
            assertEquals("Paddock", model(harness.service!!.get(), "SA4001")!!.getSiteName())

            (dialog.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
            // In the success state, the same positive button opens the edit dialog for the new
            // site, filled with its serial and name.
            AppHarness.idle()
            val edit = shown<EditSiteFragment>(activity)
            assertEquals("SA4001", edit.tvSerialNo.text.toString())
            assertEquals("Paddock", edit.etESSiteName.text.toString())
        }
    }

    @Test
    fun addingSiteNoDeviceAnswersIsNotContactableAndCancelled() {
        val activity = harness.launch()
        // No DeviceClient is opened here, so nothing answers queryall?. The add is started from
        // the list's add row.
        val dialog = activity.addSite("Nobody", "SA4002", "pwsa42", fromRow = true)
        AppHarness.waitFor("the service to take the site") { model(harness.service!!.get(), "SA4002") != null }
        // Fifteen seconds pass on the main looper so the dialog's wait for a reply runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitTicking("not contactable") { dialog.tvInfo.text == activity.getString(R.string.device_not_contactable) }
        // After the not-contactable message, the service drops the pending site and the activity's
        // model never gains it.
        AppHarness.waitFor("the add to be cancelled") { model(harness.service!!.get(), "SA4002") == null }
        assertNull(activity.siteModel!!.findEnergiserBySerial("SA4002", "pwsa42"))
    }

    @Test
    fun addingSavedSiteAgainSaysAlreadyAddedAndCancelKeepsIt() {
        SiteSupport.save(SiteSupport.site("SA4003", "pwsa43", "Barn", EnergiserValues.DeviceType.IP_ENERGIZER))
        val activity = harness.launch()
        AppHarness.waitFor("the saved site") { SiteSupport.rowCount(activity) == 1 }
        val dialog = activity.addSite("Barn again", "SA4003", "pwsa43")
        // This uses the same serial and passcode as the saved Barn, so the dialog reports the site
        // as already added. The service still holds one site, named Barn.
        waitTicking("already added") { dialog.tvInfo.text == activity.getString(R.string.device_already_added) }
        assertEquals(listOf("Barn"), SiteSupport.models(harness.service!!.get()).map { it.getSiteName() })

        // Cancel leaves the saved site alone.
        (dialog.dialog as AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        waitTicking("the dialog to close") { !dialog.isAdded }
        // About a second of idling and sleeping gives any late removal time to happen before the
        // site is checked again.
        repeat(20) { AppHarness.idle(); Thread.sleep(50) }
        assertEquals(listOf("Barn"), SiteSupport.models(harness.service!!.get()).map { it.getSiteName() })
        assertEquals(1, SiteSupport.rowCount(activity))
        // stored() is the saved JSON, so the site is checked in storage as well as in the service
        // and the list.
        assertTrue(SiteSupport.stored().contains("SA4003"))
    }

    @Test
    fun editingMonitorSiteReachesServiceAndSurvivesItsRestart() {
        SiteSupport.save(SiteSupport.site("SA4004", "pwsa44", "Gate", EnergiserValues.DeviceType.IP_MONITOR))
        val activity = SiteSupport.launchConnected(harness)
        AppHarness.waitFor("the saved site") { SiteSupport.rowCount(activity) == 1 }
        // A long click on the row opens the edit dialog straight from the site list.
        SiteSupport.row(activity, 0).findViewById<View>(R.id.rl_site_select).performLongClick()
        AppHarness.idle()
        val edit = shown<EditSiteFragment>(activity)
        edit.etESSiteName.setText("North gate")
        // Spinners are set by position in the resource arrays, so the test looks up where 5 and 10
        // sit instead of fixing the positions.
        edit.spnVoltageThresh.setSelection(intArray(activity, R.array.pref_alarm_threshold_values).indexOf(5))
        edit.spnCurrentThresh.setSelection(intArray(activity, R.array.pref_alarm_overcurrent_values).indexOf(10))
        // The DFD box is waited for until visible after the spinner choices, and only then
        // clicked.
        waitTicking("the spinners' choices") { edit.cbDFD.visibility == View.VISIBLE }
        edit.cbDFD.performClick()
        (edit.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()

        fun check(m: EnergiserModel?) {
            assertEquals("North gate", m!!.getSiteName())
            assertEquals(5, m.getAlarmThreshold())
            assertEquals(10, m.getAlarmOverCurrentThreshold())
            assertTrue(m.isDfdState())
        }
        // The wait is on isDfdState, the last field changed, before the other fields are checked.
        AppHarness.waitFor("the service to store the edit") { model(harness.service!!.get(), "SA4004")!!.isDfdState() }
        check(model(harness.service!!.get(), "SA4004"))
        // check runs against the live service and again against a newly created one that has to
        // read the site back.
        harness.service!!.destroy()
        check(model(harness.createService(), "SA4004"))
    }

    @Test
    fun editingGpioSettingsFromEditSitesReachesServiceSurvivesItsRestartAndReadsBack() {
        SiteSupport.save(SiteSupport.site("SA4005", "pwsa45", "Pump", EnergiserValues.DeviceType.GPIO))
        val activity = SiteSupport.launchConnected(harness)
        AppHarness.waitFor("the saved site") { SiteSupport.rowCount(activity) == 1 }
        SiteSupport.menu(activity, R.id.action_edit_sites)
        AppHarness.waitFor("the edit sites screen") { activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) is EditSitesFragment }
        val limits = intArray(activity, R.array.pref_input_threshold_values)
        // This is a local helper because the edit dialog is opened twice, before and after the
        // restart.
        fun edit(): EditSiteFragment {
            SiteSupport.row(activity, 0).findViewById<View>(R.id.btn_edit).performClick()
            AppHarness.idle()
            return shown(activity)
        }
        val dialog = edit()
        // Only gpioViews[1] is changed, so inputs[2] keeping its defaults shows the edit went to
        // the right index.
        dialog.gpioViews[1].run {
            inputEnabledBox.performClick()
            // Clicking the first box reveals the limit spinners, which is asserted before they are
            // set.
            assertTrue(lowerSpinner.isShown)
            upperSpinner.setSelection(limits.indexOf(80))
            lowerSpinner.setSelection(limits.indexOf(20))
            waitTicking("the spinners' choices") { upperSpinner.selectedItemPosition == limits.indexOf(80) }
            // As the checks below show, inputEnabledBox drives generatesNotification and
            // inputNotificationBox drives enabled. The defaults are false, true and output on, so
            // after these clicks they become true, false and output off.
            inputNotificationBox.performClick()
            outputEnabledBox.performClick()
        }
        (dialog.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        AppHarness.idle()

        fun check(m: EnergiserModel?) {
            val input = m!!.getGpio().inputs[1]
            assertEquals(listOf(true, false, 80, 20, false), listOf(input.generatesNotification, input.enabled, input.upper, input.lower, m.isOutputEnabled(1)))
            // Input 2 was not touched and keeps the defaults: no notification, enabled, both
            // limits -1 and output on.
            assertEquals(listOf(false, true, -1, -1, true), m.getGpio().inputs[2].let { listOf(it.generatesNotification, it.enabled, it.upper, it.lower, m.isOutputEnabled(2)) })
        }
        // The wait is on the upper limit reaching 80 before the rest is checked.
        AppHarness.waitFor("the service to store the GPIO settings") { model(harness.service!!.get(), "SA4005")!!.getGpio().inputs[1].upper == 80 }
        check(model(harness.service!!.get(), "SA4005"))
        harness.service!!.destroy()
        check(model(harness.createService(), "SA4005"))

        SiteSupport.menu(activity, R.id.action_edit_sites)
        AppHarness.waitFor("the edit sites screen") { activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) is EditSitesFragment }
        // The dialog is reopened after the restart to check that it reads the stored values back
        // into its boxes and spinners.
        edit().gpioViews[1].run {
            assertEquals(listOf(true, false, limits.indexOf(80), limits.indexOf(20), false),
                listOf(inputEnabledBox.isChecked, inputNotificationBox.isChecked, upperSpinner.selectedItemPosition, lowerSpinner.selectedItemPosition, outputEnabledBox.isChecked))
        }
    }

    @Test
    fun deletingSiteFromEditSitesRemovesItFromBothListsAndStorage() {
        SiteSupport.save(SiteSupport.site("SA4006", "pwsa46", "Old", EnergiserValues.DeviceType.IP_ENERGIZER),
            SiteSupport.site("SA4007", "pwsa47", "Kept", EnergiserValues.DeviceType.IP_ENERGIZER))
        val activity = harness.launch()
        AppHarness.waitFor("the saved sites") { SiteSupport.rowCount(activity) == 2 }
        SiteSupport.menu(activity, R.id.action_edit_sites)
        AppHarness.waitFor("the edit sites screen") { activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) is EditSitesFragment }
        // Both rows are fetched and the one named Old is picked, so the test does not depend on
        // row order.
        val rows = (0..1).map { SiteSupport.row(activity, it) }
        rows.single { it.findViewById<TextView>(R.id.tv_site_name).text == "Old" }.findViewById<View>(R.id.btn_delete).performClick()
        AppHarness.idle()
        // The list is taken while Edit sites is still showing, so its adapter can be checked after
        // the main frame returns to FragmentSite.
        val editList = activity.findViewById<RecyclerView>(R.id.recycler_view)
        (shown<DeleteSiteDialogFragment>(activity).dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()

        AppHarness.waitFor("the service to forget the site") { model(harness.service!!.get(), "SA4006") == null }
        // Both the Edit sites adapter and the site list must drop to one entry.
        AppHarness.waitFor("the lists to refresh") { editList.adapter!!.itemCount == 1 && SiteSupport.rowCount(activity) == 1 }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) is FragmentSite)
        assertEquals("Kept", SiteSupport.row(activity, 0).findViewById<TextView>(R.id.tv_site_name).text)
        // Storage loses only the deleted serial and keeps the other site.
        assertFalse(SiteSupport.stored().contains("SA4006"))
        assertTrue(SiteSupport.stored().contains("SA4007"))
    }

    /**
     * Reads the array resources as ints, so spinner positions can be found by value.
     */
    private fun intArray(activity: MainActivity, id: Int) = activity.resources.getIntArray(id).toList()
}
