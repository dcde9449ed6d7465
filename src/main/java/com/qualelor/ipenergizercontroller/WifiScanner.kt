/*
 * Runs a Wi-Fi scan from a coroutine and keeps the results for filtering by a configured SSID
 * fragment. scanWifi first makes sure location permission is granted. If it is not, it suspends on
 * a permission request whose answer arrives through onRequestPermissionsResult and the shared
 * continuation field, so the host activity must forward that callback. Next it returns early while
 * the hotspot is on, tries to turn Wi-Fi on, waits one second, then suspends on the scan-results
 * broadcast for up to ten seconds. Whatever the outcome, the latest system results replace
 * scanResults and go to the optional callback before a ScanOutcome is returned.
 */
package com.qualelor.ipenergizercontroller

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.util.HotspotUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Wrapper around WifiManager to help conduct a scan to find an IPE device.
 * Can be re-used for multiple scans.
 */
class WifiScanner(
  private val context: Context,
  private val ipeSsid: String,
  // Optional callback invoked with the scan results at the end of each scan.
  private val onScanComplete: ((results: List<ScanResult>) -> Unit)? = null
) {
  /**
   * Holds the pending permission request between checkLocationPermission and
   * onRequestPermissionsResult. It is null whenever no request is waiting.
   */
  private var continuation: CancellableContinuation<Boolean>? = null
  private val wifiManager: WifiManager = context.applicationContext
    .getSystemService(Context.WIFI_SERVICE) as WifiManager

  /**
   * Refilled at the end of every scanWifi call, even one that timed out.
   */
  val scanResults = mutableListOf<ScanResult>()

  // All possible outcomes, does not include failures determined by resulting scanResults.
  // (e.g. we successfully contacted Android APIs to conduct a scan without apparent error,
  // but did not find an IPE device in results).
  enum class ScanOutcome {
    SUCCESS, AP_ON, WIFI_OFF, PERMISSION_ISSUE, GOT_NO_RESULTS, TIMED_OUT, FAILED_OTHER_ERROR
  }

  fun toSsidList(scanResults: List<ScanResult>) = filterByIpeSsid(scanResults).map { it.SSID }

  fun filterByIpeSsid(list: List<ScanResult>) =
    list.filter { matchesIpeSsid(it) }

  /**
   * Matches on a substring, so an ipeSsid of "IPE" matches both "IPE-01" and "MyIPE".
   */
  private fun matchesIpeSsid(result: ScanResult) =
    result.SSID.contains(ipeSsid)

  /**
   * Drops blank SSIDs as well as matching ones, so hidden networks never appear here.
   */
  fun getNonIpeNamedResults() =
    scanResults.filterNot { matchesIpeSsid(it) || it.SSID.isBlank() }


  fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {

    // 4321 must match the request code passed to requestPermissions in checkLocationPermission.
    if (requestCode == 4321) {
      val cont = continuation

      if (cont == null) {
        Log.d("TAG_WifiScanner", "Got permissionResult when nobody asked")
        return
      }
      // An empty grant array, as when the request is interrupted, counts as a denial.
      resumeWithResult(
        cont, grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
      )
    }
  }

  /**
   * Resuming a continuation a second time throws IllegalStateException. That can happen here, for
   * example when startScan fails and a broadcast still arrives; the exception is logged and
   * ignored.
   */
  private fun resumeWithResult(cont: Continuation<Boolean>, boolean: Boolean) {
    try {
      cont.resume(boolean)
    } catch (illegalState: IllegalStateException) {
      Log.d("ConfigureOverWifi", "Guess we tried to resume twice!", illegalState)
    }
  }

  /**
   * Unregistering twice throws IllegalArgumentException. It happens after a timeout, because the
   * cancellation handler and scanWifi both unregister the receiver.
   */
  private fun unregisterReceiverSafely(receiver: BroadcastReceiver) {
    try {
      context.unregisterReceiver(receiver)
    } catch (illegalArgument: IllegalArgumentException) {
      Log.e(
        "ConfigureOverWifi",
        "Receiver already unregistered: $receiver"
      )
    }
  }

  /**
   * Fires a scan without waiting for results. When Wi-Fi is off, this call starts no scan: it
   * either shows the hotspot toast or only tries to enable Wi-Fi.
   */
  fun startWifiScan(context: Context) {
    if (wifiManager.isWifiEnabled) {
      wifiManager.startScan()
    } else if (HotspotUtils.isHotspotEnabled(context)) {
        Toast.makeText(
          context,
          R.string.ipenergizerconfigurer_hotspot_on, Toast.LENGTH_LONG
        ).show()
      } else {
        wifiManager.isWifiEnabled = true
    }
  }

  suspend fun scanWifi(activity: Activity): ScanOutcome {
    if (!this.checkLocationPermission(activity)) {
      return ScanOutcome.PERMISSION_ISSUE
    }

    if (HotspotUtils.isHotspotEnabled(context)) {
      return ScanOutcome.AP_ON
    }

    // Reading the state back right after setting it is how the code tells whether the request took
    // effect.
    wifiManager.isWifiEnabled = true
    if (!wifiManager.isWifiEnabled) {
      // Apps are no longer allowed to change Wifi state programmatically
      return ScanOutcome.WIFI_OFF
    } else {
      // Pause briefly before starting the scan
      delay(1000)
    }

    var receiver: BroadcastReceiver? = null
    // The result is null when the ten-second limit passes before any resume.
    val result = withTimeoutOrNull(10000) {
      suspendCancellableCoroutine<Boolean> { cont ->
        receiver = object : BroadcastReceiver() {
          override fun onReceive(
            context: Context,
            intent: Intent
          ) {
            // Whether the scan results were updated.
            val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              intent.getBooleanExtra(
                WifiManager.EXTRA_RESULTS_UPDATED, false
              )
            } else {
              // Older versions have no updated flag, so any broadcast counts as success.
              true
            }
            resumeWithResult(cont, success)
          }
        }
        // On timeout this removes the receiver.
        cont.invokeOnCancellation {
          unregisterReceiverSafely(receiver as BroadcastReceiver)
        }
        // The receiver is registered before startScan so the results broadcast cannot arrive
        // unheard.
        context.registerReceiver(receiver, IntentFilter().apply {
          addAction("android.net.wifi.SCAN_RESULTS")
        })
        val scanStartedSuccessfully = wifiManager.startScan()
        if (!scanStartedSuccessfully) {
          // A scan that cannot start ends as false, which maps to GOT_NO_RESULTS.
          resumeWithResult(cont, false)
        }
      }
    }

    Log.d("ConfigureOverWifi", "scanWifi got result $result")
    unregisterReceiverSafely(receiver as BroadcastReceiver)
    scanResults.clear()
    // Taken from the system regardless of outcome, so after a timeout or failed start the list
    // holds earlier cached results.
    scanResults.addAll(wifiManager.scanResults)
    Log.d("TAG_WifiScanner", "wifiScan got ${scanResults.size} devices")
    onScanComplete?.invoke(scanResults)
    return when (result) {
      true -> ScanOutcome.SUCCESS
      false -> ScanOutcome.GOT_NO_RESULTS
      // if cancelled, registered receiver should have been unregistered.
      null -> ScanOutcome.TIMED_OUT
      else -> ScanOutcome.FAILED_OTHER_ERROR
    }
  }

  /**
   * Returns true at once below API 23 or when permission is already held. Otherwise it suspends
   * until onRequestPermissionsResult resumes it.
   */
  private suspend fun checkLocationPermission(activity: Activity): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(
          activity,
          Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        val result = suspendCancellableCoroutine<Boolean> { cont ->
          cont.invokeOnCancellation {
            continuation = null
          }
          // Stored before the request is sent, so the callback can find it however quickly it
          // arrives.
          continuation = cont
          ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            4321
          )
        }

        // Clear the pending request and report whether the permission was granted.
        continuation = null
        // Cleared first so a late or repeated callback finds no continuation and is only logged.
        return result
      }
    }

    return true
  }
}
