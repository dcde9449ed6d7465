/*
 * Holds a fixed set of message strings, all passed to the constructor at once, so code that shows
 * dialog and status text can read them from one place.
 */
package com.qualelor.ipenergizercontroller

class ConfigMessages(
  val dialogTitle: String,
  val ok: String,
  val cancel: String,
  val tryAgain: String,
  scanning: String,
  val scanComplete: String,
  val turnOffAP: String,
  val unableToTurnOnWifi: String,
  val unableToGetPermissions: String,
  val noWiFiFound: String,
  val error: String,
  val api29: String,
  val api29Followup: String,
  val checkingIPDSeen: String,
  val ipdFound: String,
  val noIPDFound: String,
  val connectingToIPD: String,
  val connectingToWifi: String,
  val failedToEstablishWifiConnection: String,
  val configurationSucceeded: String,
  val configurationFailed: String,
) {


}
