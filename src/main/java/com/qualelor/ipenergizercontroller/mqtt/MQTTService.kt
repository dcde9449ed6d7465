/*
 * Keeps one Paho MQTT client connected to a broker, holds the known energisers in an
 * EnergiserRepository, and relays state between the broker and a bound client over Messenger.
 * While the client is absent or down, a keep-alive thread probes the broker over TCP about every 3
 * s and then connects; each successful connect resubscribes and queries every stored energiser.
 * Client requests arrive as message codes in IncomingMessageHandler and become publishes,
 * subscriptions or saved list edits. CommandParser splits broker payloads into command=value
 * parts, which update the matching model on the main looper, and each change is sent back to the
 * client.
 */
package com.qualelor.ipenergizercontroller.mqtt

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.qualelor.ipenergizercontroller.NotificationQueue
import com.qualelor.ipenergizercontroller.NotificationQueue.NotificationType.*
import com.qualelor.ipenergizercontroller.EnergiserModel
import com.qualelor.ipenergizercontroller.EnergiserRepository
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.EnergiserServiceController
import com.qualelor.ipenergizercontroller.MainActivity
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.timer.Timer
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttSecurityException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.URI
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.util.Locale
import java.util.regex.Pattern

/**
 * MQTT service establishes MQTT subscription and handles incoming and out-going MQTT messages
 * Messages from remote clients are passed to MQTT service via messenger object
 */
class MQTTService : Service() {
    /**
     * The bound client's reply channel. Message 2 sets it and onUnbind clears it, and every send
     * method checks it together with bound before sending.
     */
    @Volatile private var clientMessenger: Messenger? = null
    /**
     * Set by onBind and onRebind and cleared by onUnbind. A registered messenger alone is not
     * enough to send; both this flag and the messenger must be present.
     */
    @Volatile private var bound = false
    /**
     * onBind returns this messenger's binder, so every client request lands in
     * IncomingMessageHandler. The Handler uses the looper of the thread that builds the service,
     * which is the main thread.
     */
    private val messenger = Messenger(IncomingMessageHandler(this))

    /**
     * Dispatches client requests by msg.what. The sender must put an EnergiserValues in msg.obj,
     * or an OutputCommand for code 13, because each branch casts it directly.
     */
    class IncomingMessageHandler internal constructor(mqttService: MQTTService) : Handler() {
        // A weak reference, so a queued message does not keep a destroyed service alive. Once the
        // service is collected, handleMessage drops every message.
        private val serviceRef =  WeakReference(mqttService)

        override fun handleMessage(msg: Message) {
            val service = serviceRef.get() ?: return

            // Returns this service's instance of the given energiser
            fun findQualifiedEnergiser(dummyEnergiser: EnergiserModel)
                    = service.energiserList?.findByValues(dummyEnergiser)

            when (msg.what) {
                // Registers the client's reply messenger, then replays the full list. If the
                // broker link is already up it also sends the connected state, so a client that
                // binds late catches up without waiting for the next change.
                2 -> {
                    service.setClientMessenger(msg.replyTo)
                    Log.d("TAG_MQTTService", "MSG_CLIENT_MESSENGER")
                    service.sendEnergiserList()
                    if (service.mqttClient != null && service.mqttClient?.isConnected == true) {
                        service.sendConnectionState(true)
                    }
                }

                3 -> {            // update alarm threshold
                    Log.d("TAG_MQTTService", "MSG_ALARM_THRESHOLD")
                    // A fresh model is built from the values only to look up the service's own
                    // instance. The threshold is written to that stored instance, never to this
                    // temporary copy.
                    val energiser = EnergiserModel(msg.obj as EnergiserValues)
                    energiser.apply {
                        val qualifiedEnergiser = findQualifiedEnergiser(energiser)
                        if (qualifiedEnergiser != null) {
                            qualifiedEnergiser.setAlarmThreshold(getAlarmThreshold())
                            // Saved after the edit so the new threshold survives a restart of the
                            // service.
                            service.energiserList?.save(service.applicationContext)
                        }
                    }
                }

                4 -> {           // arm energiser
                    Log.d("TAG_MQTTService", "MSG_SEND_ARM")
                    // Arm requests are dropped while the broker is disconnected; nothing is queued
                    // for later.
                    if(service.mqttClient != null && service.mqttClient?.isConnected == true) {
                        val energiserValues = msg.obj as EnergiserValues
                        service.armEnergiser(energiserValues)
                        // Persists the app armed state that sendArmCommand sets on the stored
                        // model.
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                5 -> {        // disarm energiser
                    Log.d("TAG_MQTTService", "MSG_SEND_DISARM")
                    if(service.mqttClient != null && service.mqttClient?.isConnected == true) {
                        val energiserValues = msg.obj as EnergiserValues
                        service.disarmEnergiser(energiserValues)
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                6 -> {      // add energiser to list and subscribe to topic
                    val newEnergiser = EnergiserModel(msg.obj as EnergiserValues)

                    Log.d("TAG_MQTTService", "MSG_ADD_ENERGISER serial:" + newEnergiser.getSerialno() + " topic:" + newEnergiser.getSubscribeTopic())
                    val energiserList = service.energiserList?.energiserModels
                    // Membership uses EnergiserModel equality. On a match, the client's own values
                    // are echoed back and nothing is resubscribed or re-initialised.
                    if (energiserList?.contains(newEnergiser) == true) {
                        service.sendEnergiserValues(msg.obj as EnergiserValues)
                        Log.d("TAG_MQTTService", "already contains energiser - what gives?")
                        return
                    }

                    // Each timer runs on handlerThread's looper and reports to timedListener. They
                    // are started before initEnergiser adds and subscribes the model.
                    newEnergiser.startTimers(10000, 2000, 2000, service.handlerThread?.looper, service.timedListener)
                    service.initEnergiser(newEnergiser)
                }

                7 -> {   // unsubscribe from topic and remove energiser from list
                    Log.d("TAG_MQTTService", "MSG_REMOVE_ENERGISER")
                    // removeEnergiser unsubscribes, removes and saves. It resends the list to the
                    // client even when no equal energiser was found.
                    service.removeEnergiser(EnergiserModel(msg.obj as EnergiserValues))
                }

                13 -> {        // send an "out" command to the energiser
                    Log.d("TAG_MQTTService", "MSG_SEND_OUTPUT")
                    // Output commands are dropped while disconnected, like arm and disarm.
                    if (service.mqttClient != null && service.mqttClient?.isConnected == true) {
                        val outputCommand = msg.obj as EnergiserServiceController.OutputCommand
                        service.handleOutputCommand(outputCommand)
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                // Unlike code 6, there is no duplicate check. The model is rebuilt from the
                // client's values and re-initialised, so addEnergiser can drop stored entries
                // whose subscribe topic equals this model's previous subscribe topic.
                1 -> {
                    Log.d("TAG_MQTTService", "MSG_UPDATE_SUBSCRIBE_AND_PUBLISH_TOPIC")
                    val energiserValues = msg.obj as EnergiserValues
                    val energiserFromRemote = EnergiserModel(energiserValues)

                    energiserFromRemote.startTimers(10000, 2000, 2000, service.handlerThread?.looper, service.timedListener)
                    service.initEnergiser(energiserFromRemote)
                }

                8 -> {           // save site name
                    Log.d("TAG_MQTTService", "MSG_UPDATE_SITE_NAME")
                    val energiserModelFromRemote = EnergiserModel(msg.obj as EnergiserValues)
                    val qualified = findQualifiedEnergiser(energiserModelFromRemote)
                    if (qualified != null) {
                        qualified.setSiteName(energiserModelFromRemote.getSiteName())
                        service.energiserList?.save(service.applicationContext)
                        // Only the site name change is pushed back to the client; the field
                        // updates below are saved without a reply.
                        service.sendEnergiserUpdate(energiserModelFromRemote)
                    }
                }

                // This case and the following ones up to 14 (13 aside) share one shape. Each
                // copies one field from the client's values onto the stored instance and saves. An
                // energiser that is not found is ignored.
                9 -> {         // update device type
                    Log.d("TAG_MQTTService", "MSG_UPDATE_DEVICE_TYPE")
                    val energiserModelFromRemote = EnergiserModel(msg.obj as EnergiserValues)
                    val qualified = findQualifiedEnergiser(energiserModelFromRemote)
                    if (qualified != null) {
                        qualified.setDeviceType(energiserModelFromRemote.getDeviceType())
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                10 -> {      // update overcurrent threshold
                    Log.d("TAG_MQTTService", "UPDATE_ALARM_OVERCURRENT_THRESHOLD")
                    val energiserModelFromRemote = EnergiserModel(msg.obj as EnergiserValues)
                    val qualified = findQualifiedEnergiser(energiserModelFromRemote)
                    if (qualified != null) {
                        qualified.setAlarmOverCurrentThreshold(energiserModelFromRemote.getAlarmOverCurrentThreshold())
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                11 -> {       // update relay stuck state
                    Log.d("TAG_MQTTService", "UPDATE_ALARM_RELAY_STUCK")
                    val energiserModelFromRemote = EnergiserModel(msg.obj as EnergiserValues)
                    val qualified = findQualifiedEnergiser(energiserModelFromRemote)
                    if (qualified != null) {
                        qualified.setRelayStuckEnabled(energiserModelFromRemote.isRelayStuckEnabled())
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                12 -> {             // update DFD state
                    Log.d("TAG_MQTTService", "UPDATE_DFD")
                    val energiserModelFromRemote = EnergiserModel(msg.obj as EnergiserValues)
                    val qualified = findQualifiedEnergiser(energiserModelFromRemote)
                    if (qualified != null) {
                        qualified.setDfdState(energiserModelFromRemote.isDfdState())
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                14 -> {              // update input/output types
                    Log.d("TAG_MQTTService", "MSG_UPDATE_IO")
                    val energiserModelFromRemote = EnergiserModel(msg.obj as EnergiserValues)
                    val qualified = findQualifiedEnergiser(energiserModelFromRemote)
                    if (qualified != null) {
                        qualified.setGpio(energiserModelFromRemote.getGpio())
                        service.energiserList?.save(service.applicationContext)
                    }
                }

                else -> {
                    // Unknown codes go to Handler's default handleMessage, which does nothing.
                    super.handleMessage(msg)
                }
            }
        }
    }

    // Handle events received via MQTT:
    private inner class MqttMessageCallback : MqttCallback {

        override fun connectionLost(cause: Throwable) {
            if (mqttClient != null) {
                mqttClient?.isConnected
            }
        }

        /**
         * Receive all messages from the MQTT broker.
         * Store information in the corresponding Energiser object.
         * Update the appropriate monitoring timer.
         */
        @SuppressLint("NewApi")
        override fun messageArrived(topic: String, msg: MqttMessage) {
            // The lookup by topic runs on the Paho callback thread, before the hop to the main
            // looper. A topic no energiser listens on is logged and dropped.
            val energiserModel = energiserList?.findByTopic(topic)
            if (energiserModel == null) {
                Log.e("TAG_MQTTService", "Received Message on topic " + topic +
                        "and we don't have an EnergiserModel that satisfies it in energiserList...what gives?")
                // Exit if there is no matching energiser
                return
            }

            // Any traffic shows the energiser is alive. Its interval timer stops and its alarms
            // turn back on at once, on the callback thread; initEnergiser kept them off until this
            // first contact.
            with(energiserModel) {
                intervalTimer?.stop()
                setAlarmsEnabled(true)
            }

            val mqttMessage = TopicMessage(topic, msg.payload)
            // Model edits and client sends are posted to the main looper, so updates from the
            // broker do not interleave with edits made by client requests.
            val handler = Handler(mainLooper)
            Log.i("TAG_MQTTService", "Message arrived from topic " + topic + ": " + mqttMessage.message)
            handler.post {
                // The model is looked up again inside the post, because the energiser may have
                // been removed or replaced since arrival. If it is gone, the whole payload is
                // dropped.
                val energiserToUpdate = energiserList?.findExisting(energiserModel)
                if (energiserToUpdate != null) {
                    energiserToUpdate.setCanSeeIPEnergiser(true)
                    // CommandParser calls onCommand once for each command=value part. For example,
                    // a payload of "temp=21,volts=7.5" sets the temperature and then the fence
                    // voltage, sending two updates to the client.
                    CommandParser.dispatch(mqttMessage, object : CommandListener {
                        override fun onCommand(command: String, value: String, mqttValue: TopicMessage) {
                            when(command) {
                                "ipaddress" -> energiserToUpdate.setHostname(value)

                                "fw", "version" -> energiserToUpdate.setFirmwareVersion(value)

                                "signal" -> {
                                    // Strips the unit before getSignalLevel converts the text; for
                                    // example, "-70dbi" becomes "-70". The parser has already
                                    // lowercased the payload, so a case-sensitive match on "dbi"
                                    // is enough.
                                    val signalStrength: String = value.replace("dbi", "", false)
                                    energiserToUpdate.setSignalStrength(energiserToUpdate.getSignalLevel(signalStrength))
                                }

                                "model" -> energiserToUpdate.setEnergiserModel(value)

                                "temp" -> energiserToUpdate.setTemperature(value)

                                "vin" -> energiserToUpdate.setSupplyVoltage(value)

                                "volts" -> energiserToUpdate.setFenceVoltage(value)

                                "real" -> energiserToUpdate.setReal(value)

                                "amps" -> energiserToUpdate.setAmps(value)

                                "joules" -> energiserToUpdate.setJoules(value)

                                "in1" -> energiserToUpdate.setInput(0, value)
                                "in2" -> energiserToUpdate.setInput(1, value)
                                "in3" -> energiserToUpdate.setInput(2, value)
                                "in4" -> energiserToUpdate.setInput(3, value)

                                "out1" -> energiserToUpdate.setOutputMode(0, value)
                                "out2" -> energiserToUpdate.setOutputMode(1, value)
                                "out3" -> energiserToUpdate.setOutputMode(2, value)
                                "out4" -> energiserToUpdate.setOutputMode(3, value)

                                "armed" -> {
                                    // applyArmedState gets a callback that publishes model? to
                                    // whichever model it passes. The armed state is saved at once,
                                    // unlike most broker updates.
                                    energiserToUpdate.applyArmedState(value) { evt -> queryModel(evt) }
                                    energiserList?.save(applicationContext)
                                }

                                "online" -> queryAll(energiserToUpdate)

                                "offline" -> {
                                    // The energiser is marked unseen and its alarms are held off.
                                    // The next message on its topic turns them back on at the top
                                    // of messageArrived.
                                    energiserToUpdate.setCanSeeIPEnergiser(false)
                                    energiserToUpdate.setAlarmsEnabled(false)
                                }

                                "error" -> energiserToUpdate.setError(value)

                                else -> Log.d("TAG_MQTTService", "Failed to deal with message:$command")
                            }

                            // startTimer is called again only on an alarm timer that is already
                            // running; an idle one stays idle.
                            with(energiserToUpdate) {
                                if (alarmHandler?.isTimerRunning() == true) {
                                    alarmHandler?.startTimer()
                                }
                            }

                            // Sent after every parsed part, including unknown commands, so the
                            // client sees each intermediate state.
                            sendEnergiserUpdate(energiserToUpdate)
                        }

                        // Queries (command?) that arrive from the broker are ignored.
                        override fun onQuery(command: String) {
                        }
                    })
                }
            }
        }

        // Not used
        override fun deliveryComplete(token: IMqttDeliveryToken) {}
    }
    /**
     * One listener serves every subscribe call. It only logs the outcome, so nothing here retries
     * a failed subscription before the next connect.
     */
    private val subscribeListener: SubscribeListener = SubscribeListener()

    /**
     * Shared by every unsubscribe call; it only logs the result.
     */
    private val unsubscribeListener: UnsubscribeListener = UnsubscribeListener()

    /**
     * Handed to each model's startTimers and to the repository load. An interval timeout marks the
     * energiser unseen; an alarm timeout turns its pending alarms into notifications.
     */
    val timedListener = object : EnergiserModel.TimerCallbacks {
        override fun onIntervalTimeout(energiserModel: EnergiserModel) {
            onEnergiserTimeout(energiserModel)
        }

        override fun onAlarmTimeout(energiserModel: EnergiserModel) {
            handleAlarms(energiserModel)
        }
    }

    /**
     * A failure only logs. The keep-alive loop still sees a disconnected client on its next pass
     * and builds a new one through connect.
     */
    private val connectListener: IMqttActionListener = object : IMqttActionListener {
        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            Log.d("TAG_MQTTService", "failed to connect:" + exception.message)
        }

        override fun onSuccess(asyncActionToken: IMqttToken) {
            // The message callback is installed only after the connect succeeds, on the Paho
            // thread, and before the resubscribe is posted.
            mqttClient?.setCallback(MqttMessageCallback())
            // If resubscribing throws, the client is told it is disconnected even though the
            // broker session is up. This runs on the main looper, the thread of client requests,
            // because it edits and saves the energiser list.
            Handler(mainLooper).post {
                try {
                    // Subscribe to all known controller topics
                    onConnectionStateChanged(true)
                } catch (e: Exception) {
                    Log.d("TAG_MQTTService", "connected, but failed to subscribe:" + e.message)
                    onConnectionStateChanged(false)
                }
            }
        }
    }

    /**
     * Written by the keep-alive thread in connect and read from the main looper and from Paho
     * callbacks, hence volatile. It stays null until the first probe that reaches the broker.
     */
    @Volatile
    private var mqttClient: IMqttAsyncClient? = null

    /**
     * onDestroy clears this flag. The loop checks it before and after each sleep, so it ends
     * within about one sleep plus a probe of up to 6 s.
     */
    @Volatile private var running = true
    val isRunning: Boolean
        get() = running
    /**
     * While a client exists and is connected, each pass only sleeps. Otherwise the pass checks the
     * active network, probes the broker, records the result in connectionWanted and calls connect,
     * which therefore runs on this thread.
     */
    private val keepAliveThread: Thread = Thread(Runnable {
        while (isRunning) {
            if (mqttClient == null || !mqttClient!!.isConnected)
            {
                // activeNetworkInfo is null when there is no default network, which leads to the
                // else branch below without any probe.
                networkInfo = connectivityManager?.activeNetworkInfo
                if (networkInfo != null && networkInfo!!.isConnected) {
                    var networkAvailable: Boolean
                    try {
                        // A plain TCP connect to the broker's host and port, both taken from
                        // mqtt_hostname, checks reachability before a client is built. The
                        // timeout is 6 s, and use closes the socket.
                        val broker = URI(applicationContext.getString(R.string.mqtt_hostname))
                        Socket().use { socket ->
                            socket.connect(
                                InetSocketAddress(broker.host, broker.port),
                                6000)
                        }
                        networkAvailable = true
                    } catch (e: SocketException) {
                        Log.d("TAG_MQTTService", "Socket didn't connect - not on network")
                        // A socket error other than a timeout binds the whole process to the
                        // current default network, so the next probe and later broker traffic go
                        // over it. Below API 21 nothing is bound.
                        val connectivityManager = applicationContext
                                .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(connectivityManager.activeNetwork)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ConnectivityManager.setProcessDefaultNetwork(connectivityManager.activeNetwork)
                        } else {
                            Log.e("TAG_MQTTService", "How do you bind to a network under lollipop again?")
                        }
                        networkAvailable = false
                    } catch (e: SocketTimeoutException) {
                        Log.d("TAG_MQTTService", "Socket timed out")
                        networkAvailable = false
                    }catch(e:Exception){
                        Log.e("TAG_MQTTService", "Socket didn\'t connect", e)
                        networkAvailable = false
                    }

                    // The client is told it is disconnected only when the link goes from wanted to
                    // unreachable, not on every failing probe.
                    if (connectionWanted && !networkAvailable) {
                        sendConnectionState(false)
                    }
                    // connect checks connectionWanted itself, so the flag must be updated before
                    // the call below.
                    connectionWanted = networkAvailable

                    if (connectionWanted) {
                        connect()
                    }
                } else {
                    // With no active network there is no probe; the same one-time disconnect
                    // notice applies.
                    if (connectionWanted) {
                        sendConnectionState(false)
                    }
                    connectionWanted = false
                }
            }
            if (isRunning)
            {
                Thread.sleep(3000)
            }
        }
    })

    /**
     * Set in onCreate before the keep-alive thread starts, so the loop never reads it before it is
     * assigned.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * The last active network info seen by the keep-alive loop, which is the only writer.
     */
    private var networkInfo: NetworkInfo? = null
    /**
     * Started in onCreate and quit in onDestroy. Its looper is handed to the repository load and
     * to each startTimers call.
     */
    var handlerThread: HandlerThread? = null
        private set
    /**
     * Starts true, so a failing first probe still sends one disconnected notice. Only the
     * keep-alive loop changes it.
     */
    private var connectionWanted = true
    private var energiserList: EnergiserRepository? = null
    private var keepAliveTimer: Timer? = null
    private var subscriptionPending = false
    /**
     * Every binding gets the same binder. The client receives nothing until it also sends message
     * 2 with replyTo, because sends need the messenger as well as bound.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d("TAG_MQTTService", "onBind")
        bound = true
        return messenger.binder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d("TAG_MQTTService", "onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The order matters here. The handler thread is started before the repository load receives
     * it, and connectivityManager is set before the keep-alive thread that reads it starts.
     */
    override fun onCreate() {
        energiserList = EnergiserRepository()
        handlerThread = HandlerThread("MQTTServiceHandlerThread")
        handlerThread!!.start()
        handlerThread?.let { energiserList?.load(applicationContext, it, timedListener) }
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        running = true
        keepAliveThread.name = "KeepMQTTConnected"
        // A Thread can be started only once, so each service instance runs exactly one keep-alive
        // loop.
        keepAliveThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("TAG_MQTTService", "onDestroy... kind of?")

        // Stop all alarm and interval timers
        val energiserModels = energiserList?.energiserModels
        // Stops every model's interval timer and alarm handler, so no timeout fires into a service
        // that is going away.
        energiserModels?.forEach { controller: EnergiserModel ->
            controller.intervalTimer?.stop()
            controller.alarmHandler?.stopTimer()
        }
        keepAliveTimer?.stop()
        // Timers are stopped first, then the keep-alive loop is told to end at its next check and
        // the broker client and handler thread are shut down, and the list is saved last.
        running = false
        // disconnect and close are guarded separately, so close still runs when disconnect throws.
        try { mqttClient?.disconnect() } catch (e: MqttException) { e.printStackTrace() }
        try { mqttClient?.close() } catch (e: MqttException) { e.printStackTrace() }
        // quitSafely lets messages already due on the handler thread finish before its looper
        // stops.
        handlerThread?.quitSafely()

        Log.d("TAG_MQTTService", "Saving Energizers")
        energiserList?.save(applicationContext)
    }

    /**
     * Because onUnbind returns true, later bindings arrive here instead of onBind. The client must
     * send message 2 again to reattach its messenger.
     */
    override fun onRebind(intent: Intent) {
        Log.d("TAG_MQTTService", "onRebind")
        bound = true
    }

    /**
     * From API 26 the service puts itself in the foreground on each start command. START_STICKY
     * asks the system to recreate it after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("TAG_MQTTService", "onStartCommand()")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification()
        }
        return START_STICKY
    }

    /**
     * With the messenger cleared, every send is skipped until the client registers again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.d("TAG_MQTTService", "onUnbind")
        clientMessenger = null
        bound = false
        return true
    }

    /**
     * Used to establish connection with the MQTT broker
     */
    private fun connect() {
        Log.d("TAG_MQTTService", "doConnect()")
        if (connectionWanted) {
            // A clean session means the broker keeps no subscriptions between connections. For
            // that reason onConnectionStateChanged resubscribes every energiser after each
            // connect.
            val options = MqttConnectOptions()
                    .apply {
                        isCleanSession = true
                        // Paho reads keepAliveInterval in seconds.
                        keepAliveInterval = applicationContext.resources.getInteger(R.integer.mqtt_keepalive)
                        userName = applicationContext.getString(R.string.mqtt_username)
                        password = applicationContext.getString(R.string.mqtt_password).toCharArray()
                    }

            try {
                // A client left from a failed or still pending attempt is shut down before it is
                // replaced, so clients and broker sessions do not pile up.
                (mqttClient as? MqttAsyncClient)?.let {
                    // Uses no quiesce time, a 100 ms disconnect wait and no DISCONNECT packet, so
                    // a dead link cannot hold the keep-alive thread here for long.
                    try { it.disconnectForcibly(0, 100, false); it.close() } catch (e: MqttException) { e.printStackTrace() }
                }
                // Use in-memory persistence
                mqttClient = MqttAsyncClient(
                        applicationContext.getString(R.string.mqtt_hostname),
                        MqttAsyncClient.generateClientId(),
                        MemoryPersistence())

                // connect is asynchronous. It returns at once and connectListener reports the
                // result on a Paho thread, so the keep-alive loop may still see isConnected as
                // false while an attempt is pending.
                mqttClient?.connect(options, null, connectListener)
            } catch (e: MqttSecurityException) {
                e.printStackTrace()
            } catch (ex: MqttException) {
                // The reason code is compared as a short. The first group is only logged at
                // verbose level; code 4 and all other codes are logged at error level.
                when (ex.reasonCode.toShort()) {
                    3.toShort(), 32000.toShort(), 32103.toShort(), 32109.toShort() -> {
                        Log.v("TAG_MQTTService", "a" + ex.message)
                        ex.printStackTrace()
                    }

                    4.toShort() -> {
                        Intent("RAISEALLARM").putExtra("ALLARM", ex)
                        Log.e("TAG_MQTTService", "b" + ex.message)
                    }

                    else -> {
                        Log.e("TAG_MQTTService", "d" + ex.message)
                    }
                }
            }
        }
    }

    /**
     * Sends the given energiser values to the remote client.
     */
    private fun sendEnergiserValues(energiserValues: EnergiserValues) {
        // Sends what 4 carrying the values exactly as the client gave them, not the stored model.
        // Code 6 uses it when it finds a duplicate.
        if (bound && clientMessenger != null) {
            val msg = Message.obtain(null, 4, 0, 0)
            msg.obj = energiserValues
            try {
                clientMessenger?.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when an energiser's interval timer times out.
     */
    fun onEnergiserTimeout(energiserModel: EnergiserModel) {
        // Called when the interval timer expires with no traffic. The client sees the energiser as
        // unseen before handleTimeout runs.
        energiserModel.setCanSeeIPEnergiser(false)
        sendEnergiserUpdate(energiserModel)
        energiserModel.handleTimeout()
    }

    /**
     * Helper method that sets/sends a notification based on a EnergiserModel object
     *
     * @param icon Notification icon
     * @param title text
     * @param message text
     * @param energiserValues EnergiserValues object
     * @param alarmKey Alarm key
     */
    private fun showNotification(icon: Int, title: String, message: String, energiserValues: EnergiserValues, alarmKey: Int) {
        val builder: NotificationCompat.Builder = createNotification(icon, title, message)
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one, and the extras reach it through onNewIntent.
        val intent: Intent = Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val bundle = Bundle().also {
            it.putParcelable("ENERGISER_VALUES_PARCEL", energiserValues)
        }
        // The extras go in before the pending intent is made, which takes its own copy.
        intent.putExtras(bundle)
        // Every alarm shares request code 0. FLAG_CANCEL_CURRENT replaces the previous pending
        // intent with one carrying these extras.
        val pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // alarmKey is the notification id, so a later notify with the same key replaces the
        // notification already shown.
        notificationManager.notify(alarmKey, builder.build())
    }

    /**
     * Method called to perform "out" action.
     *
     * @param outputCommand output command
     */

    private fun handleOutputCommand(outputCommand: EnergiserServiceController.OutputCommand){
        // Looks up the stored model, then builds the payload from the index and cmdString. For
        // example, index 2 with a cmdString of on publishes "out2=on".
        val subModel = energiserList?.findByValues(outputCommand.ev)
        if (subModel != null) {
            publishCommand(subModel, "out${outputCommand.index}=${outputCommand.cmdString}")
        } else {
            Log.e("TAG_MQTTService", "trying to switch an output of something that we don't have in our energiserList")
        }
    }

    /**
     * The interval timer restarts before the publish, so the energiser gets a full interval to
     * answer each command. Messages go to the model's publish topic, unretained, at MqttMessage's
     * default QoS.
     */
    private fun publishCommand(subModel: EnergiserModel, payload: String) {
        try {
            // Push back timer
            subModel.intervalTimer?.restart()

            // Publish message
            val msg = MqttMessage(payload.toByteArray(Charset.forName("UTF-8")))
            msg.isRetained = false
            mqttClient?.publish(subModel.getPublishTopic(), msg)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: MqttException) {
            // Publishing while the client is disconnected throws MqttException in Paho; it is
            // printed here and the command is lost.
            e.printStackTrace()
        }
    }

    /**
     * Called to get comprehensive IP Energizer values.
     *
     * @param model EnergiserModel
     */
    private fun queryAll(model: EnergiserModel) {
        // Sent when an energiser reports online, after initEnergiser while connected, and after
        // each connect.
        publishCommand(model, "queryall?\n\r")
    }

    /**
     * Called to update model
     *
     * @param model EnergiserModel
     */
    private fun queryModel(model: EnergiserModel) {
        // Reached only through the callback that messageArrived hands to applyArmedState.
        publishCommand(model, "model?\n\r")
    }

    /**
     * Method used to remove ip Energizer controller and unsubscribe
     * from its topic.
     *
     * @param energiserModel EnergiserModel
     */
    private fun removeEnergiser(energiserModel: EnergiserModel) {
        val energiserModels: MutableList<EnergiserModel>? = energiserList?.energiserModels
        // The argument is a fresh copy built from client values, so membership relies on
        // EnergiserModel equality.
        if (energiserModels == null || !energiserModels.contains(energiserModel)) {
            Log.e("TAG_MQTTService", "Tried to remove an energiser that doesn't exist in our list")
        } else {
            // The unsubscribe is sent only while connected. Offline, the entry is still removed,
            // and with a clean session the broker holds no subscription for it anyway.
            unsubscribeTopic(energiserModel.getSubscribeTopic())
            energiserList?.removeEnergiser(energiserModel)
            energiserList?.save(applicationContext)
        }
        // Sent in both branches, so the client's list is corrected even after a failed removal.
        sendEnergiserList()
    }

    /**
     * Sends a message to the remote client to update the broker connection state
     *
     * @param isConnected state
     */
    private fun sendConnectionState(isConnected: Boolean) {
        // Sends what 1 with a Boolean. It is called from the keep-alive thread as well as the main
        // looper, which is why the checked fields are volatile.
        if (clientMessenger != null && bound) {
            val msg: Message = Message.obtain(null, 1, 0, 0)
            msg.obj = isConnected
            try {
                clientMessenger?.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Helper method to send the current list of controllers to the remote client
     */
    private fun sendEnergiserList() {
        if (bound && clientMessenger != null) {
            // Each model becomes an EnergiserValues copy, and the whole list goes out in one
            // message (what 3) rather than as per-energiser updates.
            val values: Collection<EnergiserValues>? = energiserList?.energiserModels?.map { it.toEnergiserValues() }
            val msg = Message.obtain(null, 3, 0, 0)
            msg.obj = values
            try {
                clientMessenger?.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Helper method handling ARM state.
     *
     * @param energiserValues  EnergiserValues object
     */
    private fun armEnergiser(energiserValues: EnergiserValues) =
        sendArmCommand(energiserValues, "armed=1\n\r", 1)

    /**
     * Helper method handling DISARM state.
     *
     * @param energiserValues EnergiserValues object
     */
    private fun disarmEnergiser(energiserValues: EnergiserValues) =
            sendArmCommand(energiserValues, "armed=0\n\r", 0)

    /**
     * Method used to update controller in EnergiserList in MainActivity
     *
     * @param energiserModel EnergiserModel object
     */
    private fun sendEnergiserUpdate(energiserModel: EnergiserModel): Boolean {
        // Sends what 2 to the client.
        if (bound && clientMessenger != null) {
            val msg = Message.obtain(null, 2, 0, 0)
            // A copy, so the client never holds (and listens on) the service's own model.
            msg.obj = energiserModel.toEnergiserValues()
            try {
                clientMessenger?.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // Returns whether a client was registered to receive the update. A RemoteException during
        // send still returns true.
        return bound && clientMessenger != null
    }

    /**
     * Shows a notification for each pending alarm of the energiser, then clears them.
     *
     * @param energiserModel EnergiserModel object
     */
    private fun handleAlarms(energiserModel: EnergiserModel) {
        val icon = R.drawable.ic_priority_high_default_state_24px

        // Each pending entry on the alarm handler produces at most one notification. After the
        // loop every entry is cleared, including skipped ones.
        val notifications = energiserModel.alarmHandler?.notifications
        if (notifications != null) {
            for (item in notifications) {
                // The id is the alarm type's ordinal, so it is shared across energisers. A newer
                // alarm of one type replaces the notification of that type already shown.
                val key: Int = item.type.ordinal
                when (item.type) {
                    INPUT1_ALARM, INPUT2_ALARM, INPUT3_ALARM, INPUT4_ALARM -> {
                        // Input alarms carry the input index in data. Without it the entry is
                        // skipped, but the clear below still removes it.
                        if (item.data == null) {
                            Log.e("TAG_MQTTService", "NOTIFICATION: INPUT_ALARM had no index!")
                        } else {
                            Log.d("TAG_MQTTService", "NOTIFICATION: INPUT_ALARM")
                            showNotification(icon,
                                    energiserModel.alarmTitle(applicationContext, item.data),
                                    energiserModel.describeInput(applicationContext, item.data),
                                    energiserModel.toEnergiserValues(),
                                    key)
                        }
                    }
                    OVER_CURRENT_REAL_ALARM -> {
                        Log.d("TAG_MQTTService", "NOTIFICATION: OVER_CURRENT_REAL_ALARM")
                        showNotification(icon,
                                energiserModel.overCurrentHeader(applicationContext),
                                energiserModel.realCurrentText(applicationContext),
                                energiserModel.toEnergiserValues(),
                                key
                        )
                    }
                    RELAY_STUCK_ALARM -> {
                        Log.d("TAG_MQTTService", "NOTIFICATION: RELAY_STUCK_ALARM")
                        showNotification(icon,
                                energiserModel.relayStuckHeader(applicationContext),
                                energiserModel.relayStuckMessage(applicationContext),
                                energiserModel.toEnergiserValues(),
                                key)
                    }
                    OVER_CURRENT_AMPS_ALARM -> {
                        Log.d("TAG_MQTTService", "NOTIFICATION: OVER_CURRENT_AMPS_ALARM")
                        showNotification(icon,
                                energiserModel.overCurrentHeader(applicationContext),
                                energiserModel.overCurrentMessage(applicationContext),
                                energiserModel.toEnergiserValues(),
                                key)
                    }
                    LOW_VOLTAGE_ALARM -> {
                        Log.d("TAG_MQTTService", "NOTIFICATION: LOW_VOLTAGE_ALARM")
                        showNotification(icon,
                                energiserModel.lowVoltageHeader(applicationContext),
                                energiserModel.lowVoltageMessage(applicationContext),
                                energiserModel.toEnergiserValues(),
                                key)
                    }
                    ARMED_STATE_CHANGED -> {
                        Log.d("TAG_MQTTService", "NOTIFICATION: ARMED_STATE_CHANGED")
                        showNotification(icon,
                                energiserModel.armedStateHeader(applicationContext),
                                energiserModel.armedStateNotification(applicationContext),
                                energiserModel.toEnergiserValues(),
                                key)
                        // After notifying, the reported armed state becomes the app's armed state.
                        energiserModel.setAppArmedState(energiserModel.getArmedState())
                    }
                }
            }
        }
        energiserModel.alarmHandler?.clearNotifications()
    }

    /**
     * Helper method that sends "quiet" to the ip Energizer.
     *
     * @param energiserValues EnergiserModel
     */
    private fun setQuiet(energiserValues: EnergiserModel) {
        // Sent to every stored energiser right after each connect, before its second queryall?.
        publishCommand(energiserValues, "quiet\n\r")
    }

    /**
     * Method updates an existing controller in EnergiserList, or adds a new one
     * if required.
     *
     * @param energiserModel EnergiserModel representing topic, name, etc
     */
    private fun updateEnergiserList(energiserModel: EnergiserModel) {
        val energisersList = energiserList?.energiserModels
        // When the list holds an equal model, as it does after addEnergiser, the stored one takes
        // the serial number and password and recomputes its publish topic. Otherwise the given
        // model is appended.
        if (energisersList != null && energisersList.contains(energiserModel)) {
            energiserList?.findExisting(energiserModel)?.setCredentials(energiserModel.getSerialno(), energiserModel.getPassword())
            energiserList?.findExisting(energiserModel)?.updatePublishTopic()
        } else {
            energiserList?.energiserModels?.add(energiserModel)
        }
    }

    /**
     * Method adds ip Energizer controller to EnergiserList if controller
     * is new.
     * Method used to subscribe to ip Energizer controller topic.
     *
     * @param energiserNewModel EnergiserModel object
     */
    private fun addEnergiser(energiserNewModel: EnergiserModel) {

        val connectedEnergisers = energiserList?.energiserModels

        // Finds the stored models whose current subscribe topic equals the new model's
        // getPreviousSubscribeTopic(). Each one is unsubscribed and copied into a detached
        // EnergiserModel.
        val duplicateEnergisers =
            if (energiserList != null && connectedEnergisers != null) {
                connectedEnergisers
                    .filter { it.getSubscribeTopic() == energiserNewModel.getPreviousSubscribeTopic() }
                    .map {
                        unsubscribeTopic(it.getSubscribeTopic())
                        EnergiserModel(it.toEnergiserValues())
                    }
            } else {
            null
        }

        // Each copy is matched back to the stored equal instance by equality, and that instance is
        // removed from the repository.
        duplicateEnergisers
            ?.filter { existing -> energiserList?.energiserModels?.contains(existing) == true }
            ?.forEach {
                energiserList?.findExisting(it)?.let {existing -> energiserList?.removeEnergiser(existing)}
            }

        val energiserModels = energiserList?.energiserModels
        // reset runs only for a model not already stored, just before it is appended.
        if (energiserModels != null && !energiserModels.contains(energiserNewModel)) {
            energiserNewModel.reset()
            energiserList?.energiserModels?.add(energiserNewModel)
        }

            // The subscription is attempted even when an equal model was already stored, and only
            // while connected.
            subscribeTopic(energiserNewModel.getSubscribeTopic(), subscribeListener)
    }

    /**
     * Helper method that subscribes user to the ip energizer topic
     *
     * @param topic String topic
     * @param listener IMqttActionListener object
     */
    private fun subscribeTopic(topic: String, listener: IMqttActionListener) {
        // When not connected the call is skipped quietly; onConnectionStateChanged resubscribes
        // every energiser after the next connect.
        if (mqttClient != null && mqttClient?.isConnected == true) {
            try {
                // Subscribes at QoS 1; the listener reports the outcome asynchronously on a Paho
                // thread.
                mqttClient?.subscribe(topic, 1, null, listener)
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unsubscribes from the given topic asynchronously
     *
     * @param topic Unsubscription topic
     */
    private fun unsubscribeTopic(topic: String) {
        // Skipped while disconnected; with a clean session the next connection starts without this
        // subscription anyway.
        if (mqttClient != null && mqttClient?.isConnected == true) {
            try {
                mqttClient?.unsubscribe(topic, null, unsubscribeListener)
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Method responsible for initializing ip Energizer objects.
     *
     * @param energiserModel EnergiserModel object
     */
    private fun initEnergiser(energiserModel: EnergiserModel) {
        // Alarms stay off until the energiser's first message, where messageArrived turns them
        // back on.
        energiserModel.setAlarmsEnabled(false)
        // addEnergiser runs first, so the model is stored and subscribed before
        // updateEnergiserList finds it and sets its credentials and publish topic. The client then
        // receives the resulting state.
        addEnergiser(energiserModel)
        updateEnergiserList(energiserModel)
        sendEnergiserUpdate(energiserModel)

        // queryall? is sent only while connected; otherwise each stored energiser is queried after
        // the next connect.
        if (mqttClient != null && mqttClient?.isConnected == true) {
            queryAll(energiserModel)
        }
        subscriptionPending = false
        energiserList?.save(applicationContext)
    }

    /**
     * Method called in the arm and disarm methods.
     *
     * @param energiserValues EnergiserValues
     * @param payload command to publish
     * @param state arm state
     */
    private fun sendArmCommand(energiserValues: EnergiserValues, payload: String, state: Int) {
        // Looks up the stored instance. Its app armed state is set right after publishing, without
        // waiting for the energiser's armed= reply.
        val subModel = energiserList?.findByValues(energiserValues)
            if (subModel != null) {
                publishCommand(subModel, payload)
                subModel.setAppArmedState(state)
            } else {
                Log.e("TAG_MQTTService", "trying to arm/disarm something that we don't have in our energiserList")
            }
    }

    /**
     * Puts the service in the foreground with a "Monitoring is active" notification.
     */
    private fun startForegroundNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager != null) {
            // Uses an empty vibration pattern, so the monitoring notice does not vibrate, unlike
            // alarms.
            val monitoringNotification = createNotification(R.drawable.ic_add_circle_default_state_24dp,
                "Monitoring is active",null, longArrayOf())
            // The id is the current time in ms masked to its low 28 bits, so it is non-negative
            // and unlikely to equal an alarm id, which is a small ordinal.
            startForeground((System.currentTimeMillis() and 0x0FFFFFFFL).toInt(), monitoringNotification.build())
        } else {
            stopSelf()
        }
    }

    /**
     * Builds a notification
     *
     * @param icon of notification
     * @param title of notification
     * @param message of notification
     * @param vibrate vibration pattern
     * @return notification builder
     */
    private fun createNotification(icon: Int, title: String? = null, message: String? = null,
                                   vibrate: LongArray = longArrayOf(1000, 1000)):
            NotificationCompat.Builder {
        val notificationManager =
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the channel is created on each call. Creating an existing channel id
            // again does not change the importance the user has set.
            val notificationChannel = NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)
            builder = NotificationCompat.Builder(this, notificationChannel.id)
        } else {
            builder = NotificationCompat.Builder(this)
        }
        builder.setSmallIcon(icon)
        builder.setContentTitle(title)
        builder.setContentText(message)
        // Ongoing notifications cannot be swiped away; auto-cancel still removes one when it is
        // tapped.
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(true)
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        // The default pattern waits 1 s and then vibrates for 1 s.
        builder.setVibrate(vibrate)
        return builder
    }

    /**
     * Called when the broker connection succeeds or fails
     */
    private fun onConnectionStateChanged(isConnected: Boolean) {
        // On connect, every stored energiser is re-initialised (subscribed, sent to the client,
        // queried) and then sent quiet and queryall?, because the clean session left no
        // subscriptions.
        if (isConnected) {
            subscriptionPending = false
            keepAliveTimer?.stop()
            energiserList?.energiserModels?.forEach {
                initEnergiser(it)
                setQuiet(it)
                queryAll(it)
            }
        } else{
            // On failure, every timer stops, so no energiser times out or raises alarms while the
            // broker is unreachable.
            energiserList?.energiserModels?.forEach { controller: EnergiserModel ->
                controller.intervalTimer?.stop()
                controller.alarmHandler?.stopTimer()
            }
        }
        // The client hears the new state only after the subscriptions or timer stops above are
        // done.
        sendConnectionState(isConnected)
    }

    fun setClientMessenger(clientMessenger: Messenger?) {
        this.clientMessenger = clientMessenger
    }

    /**
     * CommandParser used to decide what action is needed to be performed as a result
     * of the content of a message
     */
    companion object CommandParser {
        /**
         * Strips CR and LF, lowercases with the device locale, splits on commas and recurses once
         * per part, then matches each part. For example, "Temp=21\r\n,Armed=1" gives
         * onCommand("temp","21") and then onCommand("armed","1").
         */
        fun dispatch(value: TopicMessage, act: CommandListener) {

            val msg = value.message
            val topic = value.topic

            //Strip every line separators
            var message = msg.replace((Regex("\\r")), "")
            message = message.replace((Regex("\\n")), "")
            // Lowercasing lets the listener's when compare against lowercase command names only.
            message = message.lowercase(Locale.getDefault())

            if (message.contains(",")) {
                // dropLastWhile removes trailing empty parts, for example from a trailing comma.
                // An empty part in the middle reaches the pattern, fails to match and is ignored.
                for (m in  message.split((Regex(","))).dropLastWhile { it.isEmpty() }) {
                    dispatch(TopicMessage(topic, m), act)
                }
                return
            }

            // Parse "command=value" or "command?"
            val pattern = "([a-z]*[1-9]*)([\\?|=])(.*)"
            val r = Pattern.compile(pattern)
            val m = r.matcher(message)
            // A part with spaces or other characters around the separator does not match and is
            // dropped without a log.
            if (m.matches()) {
                if (m.group(2) == "=") act.onCommand(m.group(1), m.group(3), value)
                else if (m.group(2) == "?") act.onQuery(m.group(1))
            }
        }
    }

    /**
     * Receives commands and queries parsed by CommandParser
     */
    interface CommandListener {
        /**
         * mqttValue is the TopicMessage the match was made on. That is the original message when
         * the payload had no comma, otherwise a new one holding just that lowercased part with the
         * same topic.
         */
        fun onCommand(command: String, value: String, mqttValue: TopicMessage)
        fun onQuery(command: String)
    }

    /**
     * Used to perform actions after successfully subscribing to a topic
     */
    internal class SubscribeListener : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            Log.d("TAG_MQTTService", "Successfully subscribed")
        }

        /**
         * Only logs; the energiser stays in the list without a subscription until the next connect
         * resubscribes it.
         */
        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            Log.e("TAG_MQTTService", "Failed to subscribe: " + exception.message)
            exception.printStackTrace()
        }
    }

    /**
     * Used to perform actions after successfully unsubscribing to a topic
     */
    internal class UnsubscribeListener : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            Log.d("TAG_MQTTService", "Successfully unsubscribed")
        }

        /**
         * Only logs. The energiser is already removed from the list whether or not the unsubscribe
         * succeeds.
         */
        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            Log.e("TAG_MQTTService", "Failed to unsubscribe: " + exception.message)
            exception.printStackTrace()
        }
    }
}
