/*
 * Robolectric tests that drive the real main activity, connected through an AppHarness, to check
 * the rules for adding and editing sites. The first test feeds bad input to the add-site dialog's
 * fields and checks which message it shows, and that nothing reaches the service's models or a
 * listening device. The second edits the activity's copy of a saved site and polls until the
 * service's own model holds the same values.
 */
package com.qualelor.ipenergizercontroller

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.qualelor.ipenergizercontroller.EnergiserValues.DeviceType
import com.qualelor.ipenergizercontroller.SiteSupport.model
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.kencove.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules adding and editing sites rest on. */
@RunWith(RobolectricTestRunner::class)
class SiteRulesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own harness.
     */
    private val harness = AppHarness()

    /**
     * Stops the harness after every test, pass or fail, so nothing it started carries into the
     * next test.
     */
    @After
    fun tearDown() = harness.stop()

    @Test
    fun addSiteChecksNameThenPasscodeThenSerialAndSendsNothingUntilAllPass() {
        // Waiting for the broker connection first keeps connect-time traffic apart from anything
        // the dialog might send.
        val activity = SiteSupport.launchConnected(harness)
        SiteSupport.menu(activity, R.id.action_add_site)
        // single() fails the test if the menu tap opened no add-site dialog or more than one.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AddSiteDialogFragment>().single()
        val ok = (dialog.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE)
        // A device keyed for the valid SR6001/pwsr61 pair listens, so any message the dialog sent
        // it would show up in received; use closes it afterwards.
        DeviceClient(DeviceKeyGenerator.createKey("SR6001", "pwsr61")!!).use { device ->
            for ((input, reason) in listOf(
                listOf("", "SR60", "pw6") to R.string.fragment_configure_ipenergizer_reason0,
                listOf("", "SR6001", "pwsr61") to R.string.fragment_configure_ipenergizer_reason0,
                listOf("Yard", "SR60", "pwsr6") to R.string.fragment_configure_ipenergizer_reason4,
                listOf("Yard", "SR6001", "pwsr6") to R.string.fragment_configure_ipenergizer_reason4,
                listOf("Yard", "SR60", "pwsr61") to R.string.fragment_configure_ipenergizer_reason3)) {
                dialog.etSiteName.setText(input[0])
                dialog.etSerialno.setText(input[1])
                dialog.etPasscode.setText(input[2])
                ok.performClick()
                AppHarness.idle()
                // Traced order: an empty name gives reason0 even with the valid pair, a short
                // passcode gives reason4 whatever the serial, and only with a name and the valid
                // passcode does the short serial give reason3. The input list is the failure
                // message.
                assertEquals(input.toString(), activity.getString(reason), dialog.tvInfo.text.toString())
            }
            // About half a second of idling and sleeping, so any delayed save or send would have
            // run before the checks below.
            repeat(5) { AppHarness.idle(); Thread.sleep(100) }
            assertEquals(View.GONE, dialog.progressBar.visibility)
            assertTrue(SiteSupport.models(harness.service!!.get()).isEmpty())
            assertTrue(device.received.isEmpty())
        }
    }

    /** Each change the controller forwards lands on the field of the same meaning in the service (codes 3, 8-12, 14). */
    @Test
    fun eachSettingTheControllerForwardsReachesTheSameSettingInTheService() {
        // Saved before launch, since the service loads saved sites when it is created.
        SiteSupport.save(SiteSupport.site("SR6002", "pwsr62", "Field", DeviceType.IP_ENERGIZER))
        val activity = SiteSupport.launchConnected(harness)
        AppHarness.waitFor("the saved site") { activity.siteModel!!.getEnergisers().size == 1 }
        // Upper limit 70 on input 2 gives a GPIO value the service's copy can be checked against.
        val gpio = GPIOState().apply { setInputUpper(2, 70) }
        activity.siteModel!!.getEnergisers()[0].run {
            setSiteName("Top field")
            setAlarmThreshold(4)
            setAlarmOverCurrentThreshold(15)
            setRelayStuckEnabled(false)
            setDfdState(true)
            setDeviceType(DeviceType.GPIO)
            setGpioAlarms(gpio)
        }
        // The two lists compare element by element, so a single setting that never arrives keeps
        // this waiting until it times out.
        AppHarness.waitFor("the service's model to take every setting") {
            model(harness.service!!.get(), "SR6002")!!.run {
                listOf(getSiteName(), getAlarmThreshold(), getAlarmOverCurrentThreshold(), isRelayStuckEnabled(), isDfdState(), getDeviceType(), getGpio().inputs[2].upper) ==
                    listOf("Top field", 4, 15, false, true, DeviceType.GPIO, 70)
            }
        }
    }
}
