/*
 * Keeps an in-app list of energiser values in step with a bound Android service by exchanging
 * Messenger messages. Binding is started by the host, and on connection the controller sends the
 * whole local list with a reply messenger. The service answers through IncomingHandler with
 * connection state, single or full energiser updates, or an already-added notice. Changes reported
 * by energiser and alarm listeners go to the service as coded messages, and so do arm, disarm,
 * delete and output commands, but only while bound. Adding a device pairs pendingValues with a
 * polled resultCode, which storeResult fills when the matching energiser reports back.
 */
package com.qualelor.ipenergizercontroller

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import com.qualelor.ipenergizercontroller.fragments.ServiceWorkerFragment
import com.qualelor.ipenergizercontroller.kencove.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Constructing the controller registers the host as an active listener, listens to the host's
 * values manager and asks the host to start the service; detach undoes these registrations and
 * unbinds.
 */
class EnergiserServiceController(val host: ServiceWorkerFragment) :
    EnergiserValues.AlarmListener,
    EnergiserValues.EnergiserListener,
    EnergiserManager.EnergiserListener {
    /**
     * Each mode's command string is what goes into OutputCommand.cmdString.
     */
    enum class OutputMode(val command: String) {
        On("1"),
        Off("0"),
        Pulse("p")
    }

    interface ActiveListener {
        fun onActiveChanged(active: Boolean)
    }

    interface ResultCallback {
        fun onResult(result: Int)
    }

    /**
     * Payload for MSG_OUTPUT_COMMAND; by the time it is built, index has already been shifted to
     * 1-based by sendOutputCommand.
     */
    data class OutputCommand(val ev: EnergiserValues, val index: Int, val cmdString: String)

    /**
     * Set only between onServiceConnected and disconnect or unbind; every sender checks it
     * together with bound and drops the message when either is missing.
     */
    var serviceMessenger: Messenger? = null
    val replyMessenger = Messenger(IncomingHandler())
    var bound = false
    private val listeners: ArrayList<ActiveListener> = ArrayList()

    /**
     * Listeners hear only real changes, so two MSG_CONNECT messages that both carry true notify
     * once.
     */
    var active = false
        set(value) {
            if (field != value) {
                field = value
                listeners.forEach {
                    it.onActiveChanged(field)
                }
            }
        }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "Service connected")
            serviceMessenger = Messenger(service)
            bound = true

            val msg: Message = Message.obtain(
                null,
                MSG_GET_ALL_ENERGISER_VALUES,
                0, 0
            )
            // The service gets the local list first so that it can reply to replyMessenger; this
            // is the only message here that sets replyTo, so replies can only follow this send.
            msg.obj = host.valuesManager.getEnergisers()
            msg.replyTo = replyMessenger
            try {
                serviceMessenger!!.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, "Service disconnected")
            serviceMessenger = null
            bound = false
        }
    }

    /**
     * Handler() with no looper attaches to the looper of the thread that creates the controller,
     * and each branch that touches the values manager does so inside scope on the main dispatcher.
     */
    inner class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_CONNECT -> {
                    // The cast throws if the service sends anything but a Boolean.
                    active = (msg.obj as Boolean)
                    Log.v(TAG, "got CONNECT status: $active")
                }
                MSG_ALREADY_ADDED -> {
                    scope.launch {
                        host.callback?.onSelected(R.string.energizer_already_exists)
                        // msg.what (MSG_ALREADY_ADDED, 4) is stored as the result code for the
                        // pending add.
                        storeResult(msg.obj as EnergiserValues, msg.what)
                        super.handleMessage(msg)
                    }
                }
                MSG_ALL_ENERGISER_VALUES -> {
                    scope.launch {
                        try {
                            // The cast checks only that the payload is a MutableList, not its
                            // element type; a missing or non-list payload becomes null and is
                            // synced as an empty list.
                            val list = msg.obj as? MutableList<EnergiserValues>
                            host.valuesManager.syncEnergisers(list ?: ArrayList())
                            Log.v(TAG, "ALL_ENERGISER_VALUES: ${list?.size}")
                        } catch (e: TypeCastException) {
                            Log.e(TAG, "Boooooo discarded TypeCastException!", e)
                        }
                    }
                }
                MSG_ENERGISER_VALUES -> {
                    Log.v(TAG, "ENERGISER_VALUES_ARRIVED")
                    scope.launch {
                        host.valuesManager.upsertEnergiser(msg.obj as EnergiserValues)
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * pendingValues marks the energiser an add is waiting on, and resultCode holds the answer
     * storeResult writes for it; both are reset at the start of each add.
     */
    var pendingValues: EnergiserValues? = null
    var resultCode: Int? = null

    /**
     * Shared by the listener callbacks; these messages carry no replyTo and are skipped without
     * notice while unbound.
     */
    private fun sendToService(ev: EnergiserValues, messageCode: Int) {
        if (serviceMessenger != null && bound) {
            val msg = Message.obtain(null, messageCode, 0, 0)
            msg.obj = ev
            try {
                serviceMessenger!!.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun sendValues(ev: EnergiserValues) {
        sendToService(ev, MSG_SEND_ENERGISER_VALUES)
    }

    /**
     * The outcome arrives through callback.onResult on the main thread once addDeviceAndWait
     * finishes.
     */
    fun addEnergiserAsync(ev: EnergiserValues, callback: ResultCallback): Int {
        var result = INIT_RESULT
        GlobalScope.launch(Dispatchers.Main) {
            resultCode = null
            pendingValues = null
            // The coroutine runs on the main thread and does not suspend between sending and
            // setting pendingValues, so a reply handled on that thread cannot arrive before the
            // pending energiser is set.
            sendValues(ev)
            result = addDeviceAndWait(ev)
            callback.onResult(result)
        }
        return result
    }

    /**
     * Polls resultCode every 500 ms for up to 15000 ms, about 30 checks. On timeout
     * withTimeoutOrNull returns null and the result stays INIT_RESULT (-1).
     */
    suspend fun addDeviceAndWait(ev: EnergiserValues): Int {
        resultCode = null
        pendingValues = ev
        // Example: storeResult(ev, 2) arriving at 1.2 s is seen on the check after the 1.5 s
        // delay, so the call returns 2; with no answer within 15 s it returns -1.
        var result: Int? = INIT_RESULT
        withTimeoutOrNull(ADD_DEVICE_TIMEOUT) {
            while (true) {
                if (resultCode != null) {
                    // resultCode is a mutable property, so Kotlin cannot smart-cast it after the
                    // null check; the elvis only satisfies the type.
                    result = resultCode ?: ADD_DEVICE_ERROR
                    break
                }
                delay(INTERVAL_POLL_ADD_DEVICE_RESULT)
            }
        }
        return result ?: ADD_DEVICE_ERROR
    }

    fun sendDeleteValues(ev: EnergiserValues?) {
        // Copying serviceMessenger into a local lets the null check carry over to send; a null ev
        // is ignored just like a missing connection.
        val messenger = serviceMessenger
        if (messenger != null && bound && ev != null) {
            val msg = Message.obtain(null, MSG_REM_ENERGISER_VALUES, 0, 0)
            msg.obj = ev
            try {
                messenger.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes this controller from every energiser the values manager holds now, the reverse of
     * onAdded; energisers dropped earlier were already released through onRemoved.
     */
    fun detach() {
        unbind()
        host.valuesManager.getEnergisers().forEach {
            it.removeAlarmListener(this)
            it.removeEnergiserListener(this)
        }
        host.valuesManager.removeListener(this)
        removeListener(host)
    }

    private var job = Job()
    /**
     * Main.immediate starts a launched block at once when already on the main thread, so handler
     * messages begin applying in arrival order.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)

    // Binds to the service.
    fun bind() {
        host.bindConnection(connection)
    }

    /**
     * Clears the connection state here because Android does not call onServiceDisconnected for a
     * deliberate unbind.
     */
    fun unbind() {
        Log.d(TAG, "onPause")
        if (bound) {
            Log.d(TAG, "onPause unbind")
            host.unbindConnection(connection)
            bound = false
            serviceMessenger = null
        }
    }

    fun sendArm(ev: EnergiserValues?) {
        val messenger = serviceMessenger
        if (messenger != null && bound && ev != null) {
            val msg = Message.obtain(null, MSG_SEND_ARM, 0, 0)
            msg.obj = ev
            try {
                messenger.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun sendDisarm(ev: EnergiserValues?) {
        if (serviceMessenger != null && bound && ev != null) {
            val msg = Message.obtain(null, MSG_SEND_DISARM, 0, 0)
            msg.obj = ev
            try {
                serviceMessenger!!.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun sendOutputCommand(ev: EnergiserValues?, index: Int, cmd: OutputMode) {
        val messenger = serviceMessenger
        if (messenger != null && bound && ev != null) {
            val msg = Message.obtain(null, MSG_OUTPUT_COMMAND, 0, 0)
            // The service expects 1-based output indices
            msg.obj = OutputCommand(ev, index + 1, cmd.command)
            try {
                messenger.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * index is 0-based here; sendOutputCommand adds one, so index 0 goes out as output 1.
     */
    fun sendOff(ev: EnergiserValues, index: Int) {
        sendOutputCommand(ev, index, OutputMode.Off)
    }

    fun sendOnOrPulse(ev: EnergiserValues, index: Int) {
        // When output 0 is a pulsed output it is pulsed instead of switched on.
        sendOutputCommand(ev, index, if (ev.isOutputPulsed(0)) OutputMode.Pulse else OutputMode.On)
    }

    init {
        addListener(host)
        host.valuesManager.addListener(this)
        Log.d(TAG, "Constructor, starting service")
        host.connectService()
    }

    fun addListener(l: ActiveListener) {
        if (!listeners.contains(l))
            listeners.add(l)
    }

    fun removeListener(l: ActiveListener) {
        if (listeners.contains(l))
            listeners.remove(l)

    }

    /**
     * Answers for any energiser other than the pending one are dropped, so a late reply from an
     * earlier add cannot complete the current wait; the match uses EnergiserValues equality.
     */
    fun storeResult(ev: EnergiserValues, resultCode: Int) {
        if (ev == pendingValues) {
            this.resultCode = resultCode
        }
    }

    override fun onAlarmStateChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_ALARM_STATE)
    }

    override fun onOverCurrentThresholdChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_OVER_CURR_THRESH)
    }

    override fun onRelayStuckChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_RELAY_STUCK_THRESH)
    }

    override fun onAlarmThresholdChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_ALARM_THRESH)
    }

    override fun onDfdChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_DFD_CHANGED)
    }

    /**
     * These empty callbacks only satisfy the listener interfaces; such changes are not forwarded
     * to the service.
     */
    override fun onGpioChanged(ev: EnergiserValues) {
    }

    override fun onFenceVoltageChanged(ev: EnergiserValues) {
    }

    override fun onSupplyVoltageChanged(ev: EnergiserValues) {
    }

    override fun onPublishTopicChanged(ev: EnergiserValues) {
    }

    override fun onErrorChanged(error: String) {
    }

    override fun onRealChanged(ev: EnergiserValues) {
    }

    override fun onSerialnoChanged(serialno: String) {
    }

    override fun onPasswordChanged(passCode: String) {
    }

    override fun onArmedStateChanged(ev: EnergiserValues) {
    }

    override fun onFirmwareChanged(ev: EnergiserValues) {
    }

    override fun onSiteNameChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_SET_SITENAME)
    }

    override fun onModelChanged(ev: EnergiserValues) {
        // A model change on the pending energiser records result code 2, which addDeviceAndWait
        // then returns.
        storeResult(ev, 2)
    }

    override fun onAppArmedStateChanged(ev: EnergiserValues) {
    }

    override fun onDeviceTypeChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_SET_DEVICE_TYPE)
    }

    override fun onTemperatureChanged(ev: EnergiserValues) {
    }

    override fun onSubscribeTopicChanged(ev: EnergiserValues) {
        sendToService(ev, MSG_SUBSCRIBE_TOPIC)
    }

    override fun onAmpsChanged(ev: EnergiserValues) {
    }

    override fun onSignalStrengthChanged(ev: EnergiserValues) {
    }

    override fun onJoulesChanged(ev: EnergiserValues) {
    }

    override fun onHostnameChanged(hostname: String?) {
    }

    override fun onCanSeeChanged(ev: EnergiserValues) {
    }

    override fun onChanged(ev: EnergiserValues) {
    }

    /**
     * Every energiser added to the values manager gets this controller as energiser and alarm
     * listener, which is how its changes reach sendToService.
     */
    override fun onAdded(ev: EnergiserValues) {
        ev.addEnergiserListener(this)
        ev.addAlarmListener(this)
    }

    override fun onRemoved(ev: EnergiserValues) {
        ev.removeEnergiserListener(this)
        ev.removeAlarmListener(this)
    }

    companion object {
        private const val TAG = "TAG_IPEController"

        /**
         * Incoming codes (1-4) and outgoing codes (1-14) share values, so a code only has meaning
         * together with its direction.
         */
        private const val MSG_CONNECT = 1
        private const val MSG_ENERGISER_VALUES = 2
        private const val MSG_ALL_ENERGISER_VALUES = 3
        private const val MSG_ALREADY_ADDED = 4

        private const val MSG_SUBSCRIBE_TOPIC = 1
        private const val MSG_GET_ALL_ENERGISER_VALUES = 2
        private const val MSG_ALARM_THRESH = 3
        private const val MSG_SEND_ARM = 4
        private const val MSG_SEND_DISARM = 5
        private const val MSG_SEND_ENERGISER_VALUES = 6
        private const val MSG_REM_ENERGISER_VALUES = 7
        private const val MSG_SET_SITENAME = 8
        private const val MSG_SET_DEVICE_TYPE = 9
        private const val MSG_OVER_CURR_THRESH = 10
        private const val MSG_RELAY_STUCK_THRESH = 11
        private const val MSG_DFD_CHANGED = 12
        private const val MSG_OUTPUT_COMMAND = 13
        private const val MSG_ALARM_STATE = 14

        /**
         * -1 marks that no answer came, and 0 is what addDeviceAndWait returns if the result turns
         * null; the timeout and poll interval are in milliseconds.
         */
        private const val INIT_RESULT = -1
        private const val ADD_DEVICE_ERROR = 0
        private const val ADD_DEVICE_TIMEOUT = 15000L
        private const val INTERVAL_POLL_ADD_DEVICE_RESULT = 500L
    }
}
