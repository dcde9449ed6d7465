/*
 * Declares five callbacks, each receiving the EnergiserValues item acted on: open details, turn on
 * or off, edit or delete.
 */
package com.qualelor.ipenergizercontroller

interface DeviceCallbacks {
    fun onOpenDetails(device: EnergiserValues)
    fun onTurnOff(device: EnergiserValues)
    fun onDeleteSite(device: EnergiserValues)
    fun onEditSite(device: EnergiserValues)
    fun onTurnOn(device: EnergiserValues)
}
