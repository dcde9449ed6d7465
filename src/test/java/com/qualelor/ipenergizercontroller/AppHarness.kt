/*
 * Boots the app under Robolectric for one test and supplies an MQTT client that plays a device.
 * createService builds MQTTService and registers its binder, so when MainActivity binds it reaches
 * this instance. launch then builds the activity, takes the start intent it sent and delivers it
 * through startCommand, so the service runs as if Android had started it. stop tears both down and
 * must run after each test. Work posted to the main looper runs only when idle is called, which
 * waitFor and DeviceClient.expect do in a loop while broker traffic arrives on Paho's threads.
 */
package com.qualelor.ipenergizercontroller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Starts the app as Android would under Robolectric: MQTTService from the intent the app starts, bound through the app's own binding. */
class AppHarness {
    val app: Context = RuntimeEnvironment.getApplication()
    var service: ServiceController<MQTTService>? = null
    var activity: ActivityController<MainActivity>? = null
    /** The service start MainActivity made on launch. */
    var startedService: Intent? = null

    /** Creates MQTTService and makes it what the app's bindService reaches. */
    fun createService(): MQTTService {
        // create runs only onCreate; onStartCommand waits until launch hands over the activity's
        // own intent.
        val controller = Robolectric.buildService(MQTTService::class.java).create()
        service = controller
        shadowOf(app as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(app, MQTTService::class.java), controller.get().onBind(controller.intent))
        return controller.get()
    }

    /** Launches MainActivity, then hands MQTTService the start intent the activity sent. */
    fun launch(): MainActivity {
        // A test may create the service itself to reach it before launch; either way, binding
        // finds it.
        if (service == null) createService()
        // androidx keeps its view model factory, holding the first test's Application, in a static: drop it so the view model gets this test's.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller
        // nextStartedService takes the oldest pending start request and fails when MainActivity
        // made none.
        val started = checkNotNull(shadowOf(app as android.app.Application).nextStartedService) { "MainActivity started no service" }
        startedService = started
        // Flags 0 and start id 1, as the first start of a service gets.
        service!!.withIntent(started).startCommand(0, 1)
        return controller.get()
    }

    fun stop() {
        // The activity goes first and then the service, so the activity unbinds from a live
        // service; idle then runs whatever the teardown posted.
        activity?.pause()?.stop()?.destroy()
        service?.destroy()
        idle()
    }

    companion object {
        /**
         * DeviceClient connects here, and the tests expect the app to talk through the same
         * broker.
         */
        const val BROKER = "tcp://127.0.0.1:1883"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until the condition holds. */
        fun waitFor(what: String, seconds: Long = 15, condition: () -> Boolean) {
            // The deadline is wall-clock time; each pass runs the main looper and then checks, so
            // messages that arrive from other threads get handled.
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                idle()
                if (condition()) return
                // Leaves the broker threads time to deliver between passes.
                Thread.sleep(50)
            }
            fail("timed out waiting for $what")
        }
    }
}

/** The test's own MQTT client, playing a device: it reads controller/<key> and answers on wifi/<key>. */
class DeviceClient(private val key: String) : AutoCloseable {
    /**
     * Each instance gets a new random client id, and memory persistence leaves no files behind.
     */
    private val client = MqttClient(AppHarness.BROKER, MqttClient.generateClientId(), MemoryPersistence())
    val received = LinkedBlockingQueue<String>()

    init {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            override fun messageArrived(topic: String, message: MqttMessage) {
                // The payload is decoded with the platform charset and trimmed, so expect compares
                // exact command text.
                received.add(String(message.payload).trim())
            }
        })
        client.connect()
        // Only commands published after this subscribe reach received.
        client.subscribe("controller/$key")
    }

    fun send(payload: String) = client.publish("wifi/$key", MqttMessage(payload.toByteArray()))

    /** Waits, running the main looper, for the app to publish this command. */
    fun expect(command: String, seconds: Long = 15) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            AppHarness.idle()
            // poll waits up to 50 ms; any other command is dropped, so waiting for one command
            // discards those sent before it.
            val got = received.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (got == command) return
        }
        fail("device never received $command")
    }

    override fun close() {
        client.disconnect()
        // Disconnects before closing, since Paho refuses to close a client that is still
        // connected.
        client.close()
    }
}
