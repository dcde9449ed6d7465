/*
 * The work a Timer runs on its handler's looper each time it fires.
 */
package com.qualelor.ipenergizercontroller.timer

interface TimerCallback {
    fun run()
}
