package com.qualelor.ipenergizercontroller

import android.content.ServiceConnection

/**
 * bindConnection and unbindConnection act on a ServiceConnection supplied by the caller.
 */
interface ServiceBinder {
    fun connect()
    fun disconnect()
    fun bindConnection(connection: ServiceConnection)
    fun unbindConnection(connection: ServiceConnection)
}
