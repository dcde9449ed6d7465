/*
 * Walks a user through sending settings to an IP device over Wi-Fi, with every step shown through
 * the Callback interface that a UI implements to display messages, buttons and a busy state.
 * scanWifi and submitConfiguration each launch a coroutine on a main-thread scope and return at
 * once. submitConfiguration checks that the device's network is visible, joins it through
 * connectToWiFi, sends the settings as an HTTP GET query through sendConfiguration and
 * sendHTTPRequest, and then goes back to the network saved in oldSsid. connectToWiFi uses a
 * NetworkRequest path on Android 10 and later and a WifiConfiguration path below that. When the
 * user must acknowledge something, the coroutine suspends until a button lambda resumes it through
 * doResume, and cancelAll stops all launched work through the shared Job.
 */
package com.qualelor.ipenergizercontroller

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.qualelor.ipenergizercontroller.util.NameValuePair
import com.qualelor.ipenergizercontroller.util.SsidFormatter
import com.squareup.okhttp.Callback as HttpCallback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException
import java.net.ProtocolException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 *  Configures the IP device over Wi-Fi.
 *  All user interaction from this class goes via the Callback interface below.
 */
class ConfigureIPDevice(val context: Context, val wifiScanner: WifiScanner, val appStrings: ConfigMessages) {

    private val connectivityManager: ConnectivityManager
    private val wifiManager: WifiManager
    
    /**
     * SSID that WifiManager.connectionInfo reported before submitConfiguration switched to the
     * device. It is set only when a switch is needed and is never cleared, so a later run that is
     * already on the device network reuses the value saved by an earlier run.
     */
    var oldSsid: String? = null

    /**
     * One client serves every request, and sendHTTPRequest sets its connect timeout before each
     * call.
     */
    private val client = OkHttpClient()
    private val job = Job()
    /**
     * Coroutines run on Dispatchers.Main, so every Callback call from them happens on the main
     * thread, while OkHttp and system callbacks resume them from other threads. All are children
     * of job, which lets cancelAll stop them together.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    init {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The Wi-Fi manager comes from the application context, while the connectivity manager
        // uses the context as given.
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    private fun cancelAll(callback: Callback) {
        // Cancels every coroutine launched on scope, including one suspended while it waits for a
        // button press. cancelChildren leaves job active, so scanWifi and submitConfiguration can
        // still launch new work afterwards; job.cancel() would not allow that.
        scope.coroutineContext.cancelChildren()
        callback.setBusy(false)
    }

    /**
     * Returns true when the phone is already joined to ssid. Otherwise it searches the scanner's
     * last scan results by exact match, so an empty result list gives false.
     */
    private fun isSsidSeen(ssid: String): Boolean {
        val currentNetwork = wifiManager.connectionInfo
        // WifiInfo gives the quoted form; ScanResult.SSID below is unquoted.
        if (currentNetwork.ssid == SsidFormatter.format(ssid)) {
            Log.d("ConfigureOverWifi", "isSSIDSeen: already connected!")
            // We are connected directly to the IPD's network
            return true
        }
        val found = wifiScanner.scanResults.any { it.SSID == ssid }
        Log.d("ConfigureOverWifi", "isSSIDSeen: $found from ${wifiScanner.scanResults.size} networks")
        return found
    }

    /**
     * A continuation may be offered a value more than once, for example when a button is pressed
     * twice or onAvailable fires again. A second resume throws IllegalStateException, which is
     * swallowed here so only the first value counts.
     */
    private fun doResume(cont: Continuation<Boolean>, value: Boolean) {
        try {
            cont.resume(value)
        } catch (e: IllegalStateException) {
            Log.d("ConfigureOverWifi", "Guess we tried to resume twice!", e)
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * connectToWifiL can reach this twice for one receiver, first from the timeout's cancellation
     * handler and then after the wait, so the second call only logs.
     */
    private fun unregisterSafely(receiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.e("ConfigureOverWifi", "Receiver already unregistered: $receiver")
        }
    }

    suspend fun connectToWiFi(ssid: String): Boolean {
        Log.d("ConfigureOverWifi", "connecting to $ssid")
        // Without fine location permission the method returns false and never tries to connect.
        val gotPermissions = ContextCompat
            .checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        if (gotPermissions != PackageManager.PERMISSION_GRANTED) {
            Log.d("ConfigureOverWifi", "connectToWiFi failed because permissions")
            return false
        }

        // SDK 29 is Android 10, the first level that has WifiNetworkSpecifier. Both paths give up
        // after 15 s and return false.
        return if (Build.VERSION.SDK_INT < 29) {
            connectToWifiL(ssid)
        } else {
            connectToWiFiQ(ssid)
        }
    }

    /**
     * Asks the system for a Wi-Fi network matching ssid. Removing NET_CAPABILITY_INTERNET lets a
     * device network without internet satisfy the request. onAvailable binds the whole process to
     * that network, so later OkHttp requests go to the device instead of mobile data, and then
     * resumes with true. The other callbacks do nothing, so a refusal only ends through the 15 s
     * timeout, which gives null and then false.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    suspend fun connectToWiFiQ(ssid: String): Boolean {
        Log.d("ConfigureOverWifi", "connectToWiFi Q")
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).build()
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier).build()

        var networkCallback: ConnectivityManager.NetworkCallback? = null
        val result = withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine<Boolean> { cont ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        connectivityManager.bindProcessToNetwork(network)
                        Log.d("ConfigureOverWifi", "Bound to network $network")
                        doResume(cont, true)
                    }

                    override fun onUnavailable() {
                        super.onUnavailable()
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                    }

                    override fun onLosing(network: Network, maxMsToLive: Int) {
                        super.onLosing(network, maxMsToLive)
                    }
                }
                // The callback is kept outside the suspending block so it can be unregistered once
                // withTimeoutOrNull returns, whichever way the wait ended.
                networkCallback = callback
                // On timeout the continuation is cancelled, and this handler releases the request.
                cont.invokeOnCancellation {
                    connectivityManager.unregisterNetworkCallback(networkCallback!!)
                }
                connectivityManager.requestNetwork(request, networkCallback!!)
            }
        }
        Log.d("ConfigureOverWifi", "ConnectToWifiQ got result $result")
        connectivityManager.unregisterNetworkCallback(networkCallback!!)
        return result ?: false
    }

    // Used below Android 10.
    suspend fun connectToWifiL(ssid: String): Boolean {
        // The receiver is registered before the network is enabled, so the connection broadcast
        // cannot arrive unseen. The wait ends with true only on a broadcast that reports a
        // connection, the expected SSID and a COMPLETED supplicant state. Any other broadcast is
        // ignored, so a failed join ends through the 15 s timeout.
        Log.d("ConfigureOverWifi", "connectToIPE Lollipop")
        var receiver: BroadcastReceiver? = null
        val result = withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine<Boolean> { cont ->
                val networkRcvr = object: BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val wifiInfo = wifiManager.connectionInfo
                        val ssidConnected = wifiInfo.ssid
                        Log.d("ConfigureOverWifi", "Connection changed ssid: $ssidConnected")

                        val isConnected = intent?.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                            ?.isConnected == true
                        // While the phone switches networks, broadcasts about the old network or
                        // about half-finished states come first. The SSID check and the supplicant
                        // check skip those broadcasts.
                        if (isConnected && ssidConnected == SsidFormatter.format(ssid)) {
                            val connectionInfo = wifiManager.connectionInfo

                            if (connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                                Log.d("ConfigureOverWifi", "Connected")
                                doResume(cont, true)
                            }
                        }
                    }
                }
                receiver = networkRcvr
                cont.invokeOnCancellation {
                    unregisterSafely(networkRcvr)
                }
                context.registerReceiver(
                    networkRcvr,
                    IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                )
                // Open network profile with key management NONE, so no passphrase is set.
                val wifi = WifiConfiguration()
                wifi.SSID = SsidFormatter.format(ssid)
                wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)

                // An existing saved profile with the same SSID is reused instead of adding a
                // duplicate. addNetwork returns -1 when it fails, which leaves nothing to enable,
                // so only the timeout ends the wait.
                val cfgNetworks = wifiManager.configuredNetworks
                val id = cfgNetworks.find { it.SSID == SsidFormatter.format(ssid) }?.networkId
                    ?: wifiManager.addNetwork(wifi)
                if (id >= 0) {
                    // Disconnecting first and passing true to enableNetwork disables the other
                    // saved networks, so the system joins this one instead of reconnecting to the
                    // previous network.
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(id, true)
                } else {
                    Log.d("ConfigureOverWifi", "Couldn't find/add ssid")
                }

            }
        }
        // receiver is assigned synchronously inside the suspending block before any suspension, so
        // it is set by the time this line runs.
        unregisterSafely(receiver as BroadcastReceiver)
        Log.d("ConfigureOverWifi", "ConnectToWifi L got result $result")
        return result ?: false
    }

    /**
     * Runs WiFi scan and notifies the result
     */
    fun scanWifi(activity: Activity, callback: Callback): Job {
        // The returned Job lets the caller cancel this scan on its own, and the dialog's Cancel
        // button stops everything through cancelAll.
        return scope.launch {
            callback.apply {
                setBusy(true)
                    .setNegativeButton(appStrings.cancel) { cancelAll(this) }
                    .setPositiveButton(appStrings.ok, null)
                    .setCancelable(true)
                    .setMessage("Scanning Wi-Fi networks..")
            }

            // Suspends until the scanner reports one ScanOutcome.
            val result = wifiScanner.scanWifi(activity)

            if (result == WifiScanner.ScanOutcome.SUCCESS) {
                callback.apply {
                    setCancelable(false).setMessage(appStrings.scanComplete)
                        .setPositiveButton(appStrings.ok, null)
                        .setNegativeButton(appStrings.cancel, null)
                }
                // A successful scan shows its message for one second and goes on without waiting
                // for the user.
                delay(1000)
            } else {
                // Wait until the user acknowledges the failure
                suspendCancellableCoroutine<Boolean> { cont ->
                    callback.apply {
                        setCancelable(false)
                            .setNegativeButton(appStrings.cancel, null)
                            .setPositiveButton(appStrings.ok) {
                                doResume(cont, true)
                            }
                        setMessage(
                            when (result) {
                                // The when supplies a value, so it lists every outcome, including
                                // SUCCESS, which this else branch never reaches. TIMED_OUT shares
                                // the no-networks message with GOT_NO_RESULTS.
                                WifiScanner.ScanOutcome.SUCCESS -> appStrings.scanComplete
                                WifiScanner.ScanOutcome.AP_ON -> appStrings.turnOffAP
                                WifiScanner.ScanOutcome.WIFI_OFF -> appStrings.unableToTurnOnWifi
                                WifiScanner.ScanOutcome.PERMISSION_ISSUE -> appStrings.unableToGetPermissions
                                WifiScanner.ScanOutcome.GOT_NO_RESULTS -> appStrings.noWiFiFound
                                WifiScanner.ScanOutcome.TIMED_OUT -> appStrings.noWiFiFound
                                WifiScanner.ScanOutcome.FAILED_OTHER_ERROR -> appStrings.error
                            }
                        )
                    }
                }
            }
            // Only SUCCESS counts as success. A failed outcome reaches this line only after the
            // user presses OK.
            callback.setSuccess(result == WifiScanner.ScanOutcome.SUCCESS)
            callback.setBusy(false)

        }
    }

    // Sends the configuration to the IP Energizer as URL-encoded query parameters
    suspend fun sendConfiguration(kvp: List<NameValuePair>, url: String): Boolean {
        Log.d("ConfigureOverWifi", "sendConfiguration")
        // Pairs are joined as name=value with '&' between them, and both parts are form-encoded in
        // UTF-8. For example, ("ssid","My Net") and ("key","a&b") give ssid=My+Net&key=a%26b. An
        // empty list adds nothing.
        val sb = StringBuilder()
        kvp.forEach { kvp1 ->
            if (sb.isNotEmpty()) {
                sb.append('&')
            }

            sb.append(URLEncoder.encode(kvp1.name, "UTF-8"))
            sb.append('=')
            sb.append(URLEncoder.encode(kvp1.value, "UTF-8"))
        }
        // The query is appended straight after url, so url must already end with the separator
        // that comes before the query.
        return sendHTTPRequest("$url$sb")
    }

    // General HTTP GET Request
    // Does minimal error checking.
    suspend fun sendHTTPRequest(url: String): Boolean {
        // The connect timeout and the overall 16 s coroutine timeout are separate limits, and
        // reaching either one gives false.
        client.setConnectTimeout(16_000, TimeUnit.MILLISECONDS)
        val request = Request.Builder()
            .url(url)
            .addHeader("Connection", "close")
            .build()
        val networkResult = withTimeoutOrNull(16_000) {
            suspendCancellableCoroutine<Boolean> { cont ->
                client.newCall(request).enqueue(object: HttpCallback {
                    override fun onFailure(request: Request, e: IOException) {
                        Log.d("ConfigureOverWifi", "HTTP got exception", e)
                        val isProtocolError = e is ProtocolException
                        // Any other IOException, such as a refused connection, gives false.
                        doResume(cont, isProtocolError) // If an Ok status is returned the IP
                        // Energizer returns some bad headers.  Swallow those exceptions and
                        // treat them as success.
                    }

                    override fun onResponse(response: Response) {
                        Log.d("ConfigureOverWifi", "HTTP got response: $response")
                        // Any HTTP response counts as success, error statuses included. The body
                        // is closed to release the connection.
                        response.body()?.close()
                        doResume(cont, true)
                    }

                })
            }
        }
        Log.d("ConfigureOverWifi", "sendHTTPRequest got $networkResult")
        return networkResult ?: false
    }

    /**
     * Launches the whole flow and returns at once: show a message, check the network on Android
     * 10+, look for the device, connect, send the settings and reconnect to oldSsid. The
     * one-second delays let each message stay on screen before the next one replaces it.
     */
    fun submitConfiguration(ssid: String, configUrl: String, nameValuePair: List<NameValuePair>, callback: Callback) {
        scope.launch {
            callback.apply {
                setBusy(true).setNegativeButton(appStrings.cancel) { cancelAll(this) }
                    .setPositiveButton(appStrings.ok, null) // Null is just a NOOP here.
                    .setMessage(appStrings.dialogTitle)
                    .setCancelable(true)
            }
            delay(1000)

            // On Android 10 and later the current network must already be the one
            // provided by the IP device; otherwise tell the user and stop.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                val wifiInfo = wifiManager.connectionInfo
                if (wifiInfo.ssid != SsidFormatter.format(ssid)) {
                    // Two acknowledgement dialogs are shown one after the other. After the second
                    // OK the flow ends without connecting or sending anything.
                    suspendCancellableCoroutine<Boolean> { cont ->
                        callback.setBusy(true)
                            .setMessage(String.format(appStrings.api29, ssid))
                            .setCancelable(false)
                            .setNegativeButton(appStrings.cancel, null)
                            .setPositiveButton(appStrings.ok) {
                                doResume(cont, true)
                            }
                    }
                    suspendCancellableCoroutine<Boolean> { cont ->
                        callback.setMessage(String.format(appStrings.api29Followup, ssid))
                            .setCancelable(false)
                            .setNegativeButton(appStrings.cancel, null)
                            .setPositiveButton(appStrings.ok) {
                                doResume(cont, true)
                            }
                    }
                    callback.setBusy(false)
                    return@launch
                }
            }

            // If the device network is not found, the flow still goes on after the user presses
            // OK.
            if (isSsidSeen(ssid)) {
                callback.setMessage(appStrings.ipdFound)
                    .setCancelable(false)
                delay(1000)
            } else {
                // Wait until the user acknowledges, then carry on
                suspendCancellableCoroutine<Boolean> { cont ->
                    callback.setMessage(appStrings.noIPDFound)
                        .setCancelable(false)
                        .setPositiveButton(appStrings.ok) {
                            doResume(cont, true)
                        }
                }
            }

            callback.setMessage(appStrings.connectingToIPD)
                .setCancelable(true)
            delay(1000)

            // WifiInfo.ssid is compared with the formatted SSID, the same form that isSsidSeen
            // uses.
            var isConnected = wifiManager.connectionInfo.ssid == SsidFormatter.format(ssid)
            if (!isConnected) {
                oldSsid = wifiManager.connectionInfo.ssid
                Log.d("ConfigureOverWifi", "Set old wifi ssid to $oldSsid")
                callback.setMessage(appStrings.connectingToWifi)
                    .setCancelable(true)
                    .setPositiveButton(appStrings.ok, null)
                // This outer 15 s limit wraps connectToWiFi, which has its own 15 s limit. A null
                // or false result both mean not connected.
                isConnected = withTimeoutOrNull(15_000) {
                    connectToWiFi(ssid)
                } == true
                if (!isConnected) {
                    Log.d("ConfigureOverWifi", "Still not connected")
                    suspendCancellableCoroutine<Boolean> { cont ->
                        callback.setCancelable(false)
                            .setMessage(appStrings.failedToEstablishWifiConnection)
                            .setNegativeButton(appStrings.cancel) {
                                cancelAll(callback)
                            }
                            .setPositiveButton(appStrings.tryAgain) {
                                // Try again resumes this coroutine, which then returns at once,
                                // and launches a new run that starts the whole flow from the
                                // beginning.
                                doResume(cont, true)
                                submitConfiguration(ssid, configUrl, nameValuePair, callback)
                            }
                    }
                    return@launch
                }
            }

            callback.setMessage(appStrings.connectingToWifi)
            delay(1000)

            // Sending only starts once the phone is on the device network or was already on it.
            val configSuccess = sendConfiguration(nameValuePair, configUrl)
            callback.setCancelable(false)

            if (configSuccess) {
                callback.setMessage(appStrings.configurationSucceeded)
                    .setCancelable(false)
                    .setPositiveButton(appStrings.ok) {
                        // The OK button reports success, but the switch back below starts right
                        // away without waiting for it.
                        callback.setSuccess(true)
                        callback.setBusy(false)
                    }
                    .setNegativeButton(appStrings.cancel, null)
                // The phone returns to the network it was on before the switch. Because oldSsid is
                // never cleared, this can be a network saved by an earlier run.
                oldSsid?.let { oldSsid ->
                    connectToWiFi(oldSsid)
                } ?: Log.d("ConfigureOverWifi", "Couldn't connect to oldWifi!")
            } else {
                callback.setMessage(appStrings.configurationFailed)
                    .setCancelable(false)
                    .setPositiveButton(appStrings.tryAgain) {
                        // Each retry launches a new coroutine that repeats every step, starting
                        // again with the first message.
                        submitConfiguration(ssid, configUrl, nameValuePair, callback)
                    }
                    .setNegativeButton(appStrings.cancel) {
                        cancelAll(callback)
                    }
            }
        }
    }

    /**
     * Implemented by the UI. Every setter except setSuccess returns a Callback, so calls can be
     * chained. Button lambdas passed in here are how suspended coroutines in this class get
     * resumed or cancelled.
     */
    interface Callback {
        /**
         * Set an overall message.
         */
        fun setMessage(message: String): Callback

        /**
         * Set the negative button text label
         * @param text label for button.
         * @param onClick onclick to run
         */
        fun setNegativeButton(text: String, onClick: (() -> Unit)?): Callback

        /**
         * @param busy whether an operation is in progress
         */
        fun setBusy(busy: Boolean): Callback

        /**
         * @param cancelable  can click out of the box
         */
        fun setCancelable(cancelable: Boolean): Callback

        /**
         * @param success whether the operation succeeded
         */
        fun setSuccess(success: Boolean)

        /**
         * Set text for the positive button
         * @param text to use as the button text
         * @param onClick runnable.
         */
        fun setPositiveButton(text: String, onClick: (() -> Unit)?): Callback
    }
}
