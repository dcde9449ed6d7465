package com.qualelor.ipenergizercontroller

/**
 * Each callback receives the EnergiserValues of the device the event concerns.
 */
interface DeviceCallbacks {
    fun onDeviceFound(device: EnergiserValues)
    fun onDeviceLost(device: EnergiserValues)
    fun onDeviceUpdated(device: EnergiserValues)
    fun onDeviceSelected(device: EnergiserValues)
    fun onDeviceRemoved(device: EnergiserValues)
}
