/*
 * Drives MainActivity through its navigation drawer and back button, and after each step checks
 * which fragment fills the main frame or which dialog is showing. Each test launches the activity
 * from the harness, and tearDown stops it afterwards. The select helper opens the drawer without
 * animation and taps an item through SiteSupport.menu. It then redraws frames until the drawer
 * reports closed, so every check runs after the close has finished.
 */
package com.qualelor.ipenergizercontroller

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.ProgressDialogFragment
import com.qualelor.ipenergizercontroller.fragments.DeviceDetailsFragment
import com.qualelor.ipenergizercontroller.fragments.EditSitesFragment
import com.qualelor.ipenergizercontroller.fragments.FragmentSite
import com.qualelor.ipenergizercontroller.fragments.SettingsFragment
import com.qualelor.ipenergizercontroller.kencove.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 10 and 15: the drawer's items, the back button and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * The harness must launch before anything reads activity, because activity is lateinit and
     * screen, dialog and select all use it.
     */
    private val harness = AppHarness()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = harness.stop()

    /**
     * Returns the fragment now placed in the main content frame, or null if nothing has been
     * placed there yet.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main)

    /**
     * The nullable cast gives null when no fragment has this tag. A fragment under the tag that is
     * not a DialogFragment would throw instead.
     */
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** Opens the drawer, taps the item, and checks the drawer closes. */
    private fun select(id: Int) {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Passing animate=false opens the drawer at once, so the assertion that follows holds
        // without waiting.
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        SiteSupport.menu(activity, id)
        closed(drawer)
    }

    /** Waits for the drawer's closing slide, drawing frames as the screen would. */
    private fun closed(drawer: DrawerLayout) = SiteSupport.waitTicking("the drawer to close") {
        // Each tick creates a new bitmap the size of the drawer. Bitmap.createBitmap throws if the
        // drawer has zero width or height, so this needs a laid-out drawer.
        drawer.rootView.draw(Canvas(Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888)))
        !drawer.isDrawerOpen(GravityCompat.START)
    }

    @Test
    fun eachDrawerItemOpensItsScreenOrDialog() {
        activity = harness.launch()

        select(R.id.action_settings)
        assertTrue(screen() is SettingsFragment)
        select(R.id.action_edit_sites)
        assertTrue(screen() is EditSitesFragment)
        // Home is selected after two other screens, so a FragmentSite here shows a real return
        // rather than the launch state.
        select(R.id.action_home)
        assertTrue(screen() is FragmentSite)
        select(R.id.action_add_site)
        assertTrue(dialog("TAG_DiaFraAddSite") is AddSiteDialogFragment && dialog("TAG_DiaFraAddSite")!!.dialog!!.isShowing)
        // The add-site dialog is dismissed before the next selection, so the configure dialog is
        // the only one checked afterwards.
        dialog("TAG_DiaFraAddSite")!!.dismiss()
        select(R.id.action_configure_device)
        assertTrue(dialog("configureIpDevice") is ProgressDialogFragment && dialog("configureIpDevice")!!.dialog!!.isShowing)
    }

    @Test
    fun backReturnsToTheSiteListAndLeavesFromIt() {
        SiteSupport.save(SiteSupport.site("NAVB01", "navbpw", "Back site", EnergiserValues.DeviceType.IP_ENERGIZER))
        activity = harness.launch()

        // Settings is visited twice, so back is also checked from the same screen after a round
        // trip through Edit sites.
        for (item in listOf(R.id.action_settings, R.id.action_edit_sites, R.id.action_settings)) {
            select(item)
            assertFalse(screen() is FragmentSite)
            activity.onBackPressed()
            AppHarness.idle()
            assertTrue(screen() is FragmentSite)
        }
        // The site list fills in after launch, so the test waits for the single saved row before
        // clicking it.
        AppHarness.waitFor("the saved site's row") { SiteSupport.rowCount(activity) == 1 }
        SiteSupport.row(activity, 0).findViewById<android.view.View>(R.id.rl_site_select).performClick()
        AppHarness.idle()
        assertTrue(screen() is DeviceDetailsFragment)
        activity.onBackPressed()
        AppHarness.idle()
        assertTrue(screen() is FragmentSite)

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, the first back press only closes the drawer and the activity keeps
        // running. Only the next press finishes it.
        activity.onBackPressed()
        closed(drawer)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsShowsTheAppVersion() {
        activity = harness.launch()
        select(R.id.action_settings)

        // The expected text comes from the package manager rather than being written into the
        // test, so the check holds for whatever version the build carries.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertNotNull(version)
        val pref = (screen() as SettingsFragment).findPreference<Preference>("pref_key_app_version")!!
        assertEquals(version, pref.summary)
    }
}
