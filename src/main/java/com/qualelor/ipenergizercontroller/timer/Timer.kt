/*
 * Posts one task on a TimerHandler, and the running flag follows what is queued.
 */
package com.qualelor.ipenergizercontroller.timer

/**
 * Runs callback once, timeout ms after start, on the handler's looper; with repeat it runs again
 * every timeout ms until stopped. start on a running timer starts the wait again.
 */
class Timer(
    private val callback: TimerCallback,
    private val timeout: Int,
    private val repeat: Boolean,
    private val handler: TimerHandler
) {
    @Volatile
    private var running = false

    private val task: Runnable = object : Runnable {
        override fun run() {
            // A one-shot timer reads as stopped once it fires; the flag is set before the
            // callback, so a callback that calls start leaves it running.
            running = repeat
            // Reposted before the callback runs, so a stop called inside the callback removes the
            // next run.
            if (repeat) handler.postDelayed(this, timeout.toLong())
            callback.run()
        }
    }

    fun start() {
        handler.removeCallbacks(task)
        running = true
        handler.postDelayed(task, timeout.toLong())
    }

    fun stop() {
        handler.removeCallbacks(task)
        running = false
    }

    fun restart() {
        stop()
        start()
    }

    fun isRunning(): Boolean = running
}
