/*
 * Test helpers shared by the site and device tests. Sites are built as JSON and written through
 * EnergiserStorage before launch, and the running MQTTService's models are read back by
 * reflection. The screen helpers launch and wait for the broker, tap drawer items, and lay out the
 * list so its rows exist. waitTicking is for conditions that depend on delays posted to the main
 * looper.
 */
package com.qualelor.ipenergizercontroller

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the site and device tests share: saved sites, the service's own models, the screen's rows. */
object SiteSupport {
    /** A site as the service saves it; the service loads it when created. */
    fun site(serial: String, password: String, name: String, type: EnergiserValues.DeviceType): JSONObject =
        JSONObject().put("serialno", serial).put("password", password).put("sitename", name).put("devicetype", type.getCode())

    /**
     * Writes the sites as one "energisers" array; with no arguments the array is empty.
     */
    fun save(vararg sites: JSONObject) =
        EnergiserStorage.setEnergisers(RuntimeEnvironment.getApplication(), JSONObject().put("energisers", JSONArray(sites.toList())).toString())

    /**
     * Returns the stored text as it is, so tests can check what was persisted.
     */
    fun stored(): String = EnergiserStorage.getEnergisers(RuntimeEnvironment.getApplication())

    /** The models the running service holds (its EnergiserRepository). */
    fun models(service: MQTTService): List<EnergiserModel> =
        (MQTTService::class.java.getDeclaredField("energiserList").apply { isAccessible = true }.get(service) as EnergiserRepository).energisers

    /**
     * Gives the first model with this serial, or null when none matches.
     */
    fun model(service: MQTTService, serial: String): EnergiserModel? = models(service).find { it.getSerialno() == serial }

    /** Like AppHarness.waitFor, but the main looper's clock moves on as it waits, so delays and time-outs posted to it run. */
    fun waitTicking(what: String, seconds: Long = 15, condition: () -> Boolean) {
        // The deadline is real time, so the default allows about 15 s whatever the looper clock
        // does.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock 100 ms and runs what falls due, so posted
            // delays and time-outs fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            // The real sleep lets background threads progress between checks.
            Thread.sleep(50)
        }
        // Throws an AssertionError naming what was awaited.
        fail("timed out waiting for $what")
    }

    /** Launches the app and waits for its service to reach the broker, so the service's connect-time updates are behind. */
    fun launchConnected(harness: AppHarness): MainActivity = harness.launch().also { activity ->
        AppHarness.waitFor("the broker connection") { activity.serviceController?.active == true }
    }

    /** Taps a drawer item. */
    fun menu(activity: MainActivity, id: Int) {
        // Runs the item's action as a tap would; idling then runs the main-thread work it posted,
        // such as showing a dialog.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        AppHarness.idle()
    }

    /** The row the list on screen shows at this position, laid out. */
    fun row(activity: MainActivity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView creates view holders only after measure and layout, so it is given a
        // fixed 1080 by 1920 size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Holders exist only for rows that fit, so a position off the laid-out screen fails on the
        // !!.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Zero when the list has no adapter yet.
     */
    fun rowCount(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0
}
