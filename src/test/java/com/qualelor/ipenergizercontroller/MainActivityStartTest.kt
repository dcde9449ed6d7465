/*
 * Launches the app once and checks the first screen: the site list, the five drawer items, the
 * add-site row and a connected broker status, and that the service started on launch is
 * MQTTService.
 */
package com.qualelor.ipenergizercontroller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.qualelor.ipenergizercontroller.fragments.FragmentSite
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics make draw paint real pixels, which the optional screenshot needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.stop()

    @Test
    fun launchShowsSiteListDrawerAndBrokerStatus() {
        val activity = harness.launch()

        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.frame_layout_activity_main) as? FragmentSite)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Both lists are sorted before comparing, so only the set of items matters.
        assertEquals(listOf(R.id.action_home, R.id.action_add_site, R.id.action_configure_device, R.id.action_edit_sites, R.id.action_settings).sorted(),
            (0 until menu.size()).map { menu.getItem(it).itemId }.sorted())
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_add_site).visibility)
        val status = activity.findViewById<AppCompatTextView>(R.id.textViewMQTTValue)
        // The broker connection completes after launch, so the status is polled.
        AppHarness.waitFor("the broker status") { status.text == activity.getString(R.string.connected) }
        // The service MainActivity started on launch is MQTTService.
        assertEquals(MQTTService::class.java.name, harness.startedService!!.component!!.className)

        // Runs only when the screenshot system property holds a file path.
        System.getProperty("screenshot")?.takeIf { it.isNotEmpty() }?.let { path ->
            val root = activity.window.decorView
            // At least 1 by 1, since createBitmap rejects a zero size.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Written as PNG to that path.
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
