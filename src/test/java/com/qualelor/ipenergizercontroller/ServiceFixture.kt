/*
 * Shared helpers for the service tests. They build sites with this run's passcode and save them as
 * JSON through SiteSupport, and find site-list rows by the name they show. They also control time
 * on the main looper and on the service's HandlerThread. Notifications are read from Robolectric's
 * shadow NotificationManager by their title and text extras.
 */
package com.qualelor.ipenergizercontroller

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the service tests share: sites saved as the app saves them, the site list's rows, the service's timers. */
object ServiceFixture {
    /**
     * This is a getter, so each use fetches the application of the current test rather than one
     * kept from an earlier test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** A passcode of this run's own, so concurrent runs of these tests on the shared broker use other keys. */
    private val passcode = "pw" + java.util.UUID.randomUUID().toString().take(6)

    /**
     * The !! fails a test at once if the generator returns null for these credentials.
     */
    fun key(serial: String, password: String) = DeviceKeyGenerator.createKey(serial, password)!!

    fun key(site: EnergiserValues) = key(site.getSerialno(), site.getPassword())

    /**
     * Every site gets the same passcode, so tests tell their sites apart by serial.
     */
    fun site(serial: String, name: String, type: EnergiserValues.DeviceType = EnergiserValues.DeviceType.IP_ENERGIZER) =
        EnergiserValues().apply { setCredentials(serial, passcode); setSiteName(name); setDeviceType(type) }

    /** Stores the sites as the service does: each one's toJson, through SiteSupport.save. */
    fun saveSites(vararg sites: EnergiserValues) = SiteSupport.save(*sites.map { it.toJson()!! }.toTypedArray())

    /** Runs the main looper a frame at a time, so the lists lay out their rows, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) = AppHarness.waitFor(what) {
        // Each poll advances 20 ms, which lets posted layout and list work run before the
        // condition is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    /** The site list's row showing this site name, once laid out. */
    fun row(activity: MainActivity, name: String): View? {
        // Returns null when no list is in the current layout, for example on another screen.
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view) ?: return null
        // Only attached children are searched, so a row not currently laid out also gives null.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_site_name)?.text == name }
    }

    fun rowText(activity: MainActivity, name: String, id: Int) = row(activity, name)?.findViewById<TextView>(id)?.text?.toString()

    /** Lets this much time pass for the timers on the service's HandlerThread, and runs what they post. */
    fun passTime(service: MQTTService, seconds: Long) {
        // handlerThread!! fails the test if the service has not created its thread.
        shadowOf(service.handlerThread!!.looper).idleFor(Duration.ofSeconds(seconds))
        AppHarness.idle()
    }

    /** The posted notifications with this title. */
    fun notifications(title: String): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    fun notification(title: String): Notification? = notifications(title).firstOrNull()

    /**
     * Returns null when either the notification or its text extra is absent, so callers can
     * compare the result directly with an expected string.
     */
    fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
