/*
 * Holds the main screen's state as LiveData: a scanning flag, plus events for scan progress, Wi-Fi
 * enabled, status message and fragment switches. scanWifiAccessPoints waits, marks scanning and
 * progress true, then starts a scan through WifiScanner. The WifiScanReceiver registered at
 * construction shares the scanning LiveData and hands results to ssidListChanged. That method
 * either stores the results and switches to the configure fragment, or shows a failure toast. The
 * receiver is unregistered in onCleared.
 */
package com.qualelor.ipenergizercontroller

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.qualelor.ipenergizercontroller.receiver.WifiScanReceiver
import com.qualelor.ipenergizercontroller.fragments.FragmentTag
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.util.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivityViewModel(application: Application) :
    AndroidViewModel(application) {

    private var configMessages: ConfigMessages? = null

    private val wifiManager: WifiManager =
        application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val scanning: MutableLiveData<Boolean> = MutableLiveData()

    val scanningLive: LiveData<Boolean>
        get() = scanning

    /**
     * The receiver gets a reference to ssidListChanged and the same scanning LiveData, so both
     * sides see one flag.
     */
    private val scanReceiver = WifiScanReceiver(::ssidListChanged, wifiManager, scanning)

    init {
        application.registerReceiver(scanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the registration in the first init block, so the receiver does not outlive
        // the ViewModel.
        getApplication<Application>().unregisterReceiver(scanReceiver)
    }

    private val wifiScanner = WifiScanner(application, application.getString(R.string.ssid))
    private val scanProgress: MutableLiveData<Event<Boolean>> = MutableLiveData()
    private val wifiEnabled: MutableLiveData<Event<Boolean>> = MutableLiveData()
    private val statusMessage: MutableLiveData<Event<String>> = MutableLiveData()
    private val fragmentSwitch: MutableLiveData<Event<FragmentTag>> = MutableLiveData()

    private val connectionStatus: MutableLiveData<ConfiguratorState> = MutableLiveData()

    fun scanWifiAccessPoints() {
        // GlobalScope.launch runs off the main thread, so the LiveData writes are posted to
        // Dispatchers.Main, because LiveData.value may only be set on the main thread.
        GlobalScope.launch {
            delay(500)
            GlobalScope.launch(Dispatchers.Main) {
                scanProgress.value = Event(true)
                scanning.value = true
            }
            wifiScanner.startWifiScan(getApplication())
        }
    }

    private fun ssidListChanged(scanList: List<ScanResult>) {
        // Results that arrive while scanning is still true are dropped entirely.
        if (scanningLive.value == true) {
            Log.d("TAG_FragmentData", "Got ssid list while still scanning")
            return
        }
        if (scanList.isEmpty()) {
            Log.e("TAG_FragmentData", "SSID list was empty, this again?!")
        }
        Log.d("SCANNING_INFO", "ssidListChanged ${scanProgress.value?.content}")

        // Results are handled once per scan. The first delivery finds progress true and sets it
        // false at the next step, so a later delivery finds false and returns here.
        scanProgress.value?.also { scanLive ->
            if (!scanLive.content) {
                Log.d("TAG_FragmentData", "Scan progress dialog was already gone..?")
                return
            }
        }
        scanProgress.value = Event(false)

        fun showFailureToast() {
            Toast.makeText(getApplication(), R.string.failed_to_find_ipenergizer, Toast.LENGTH_LONG).show()
        }

        // If at least one result passes filterByIpeSsid, the whole unfiltered list is stored;
        // otherwise the toast is shown.
        if (wifiScanner.filterByIpeSsid(scanList).size > 0) {
            // The Configure screen lists the networks from wifiScanner's scanResults.
            wifiScanner.scanResults.run { clear(); addAll(scanList) }
            setFragment(FragmentTag.FRAGMENT_CONFIGURE_IP_ENERGIZER)
            return
        }
        Log.d("TAG_FragmentData", "No IP Devices found in SSID list")
        showFailureToast()
    }

    val fragmentSwitcher: LiveData<Event<FragmentTag>>
        get() = fragmentSwitch

    fun getStatusMessage(): LiveData<Event<String>> = statusMessage
    fun getWifiEnabled(): LiveData<Event<Boolean>> = wifiEnabled
    fun getScanProgressLive(): LiveData<Event<Boolean>> = scanProgress

    fun getConfigMessages(): ConfigMessages? = configMessages
    fun getWifiScanner() = wifiScanner
    fun setFragment(fragmentSwitcher: FragmentTag, clearSettings: Boolean = false) {
        // Requesting the current tag again is ignored, even with a different clearSettings value.
        if (fragmentSwitch.value?.content == fragmentSwitcher) {
            return
        }
        fragmentSwitch.value = (Event(fragmentSwitcher, clearSettings))
    }

    fun setConfigMessages(configMessages: ConfigMessages?) {
        this.configMessages = configMessages
    }

    /**
     * This block runs after the LiveData fields above are initialised, since Kotlin runs
     * initialisers and init blocks in textual order; placed earlier, setFragment would touch an
     * uninitialised fragmentSwitch.
     */
    init {
        setFragment(FragmentTag.FRAGMENT_SITE)

        scanProgress.value = Event(false)
        wifiEnabled.value = Event(false)
        statusMessage.value = Event("")
        scanning.value = false
        connectionStatus.value = ConfiguratorState.NOT_RUNNING
    }

}
