package com.qualelor.ipenergizercontroller

import android.content.ServiceConnection

/**
 * bindService2 and unbindService2 act on a ServiceConnection supplied by the caller.
 */
interface ServiceBinder {
    fun connect()
    fun disconnect()
    fun bindService2(connection2: ServiceConnection)
    fun unbindService2(connection2: ServiceConnection)
}
