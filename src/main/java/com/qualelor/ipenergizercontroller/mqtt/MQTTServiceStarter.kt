/*
 * Both calls reach MQTTService through an explicit intent built from the given context, so no
 * other component receives them; below Android O, ContextCompat falls back to a plain
 * startService.
 */
package com.qualelor.ipenergizercontroller.mqtt

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starts and stops MQTTService. From Android O it is started as a foreground service, because
 * onStartCommand calls startForeground there.
 */
object MQTTServiceStarter {
    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, MQTTService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, MQTTService::class.java))
    }
}
