/*
 * Extends EnergiserValues with per-device timers and an alarm queue. Until startTimers runs,
 * alarmHandler is null and the overridden setters only store readings. After that, each setter
 * stores the reading through super and tests the matching condition on the updated state. It then
 * either queues a notification and starts the queue timer, or removes that notification. Both
 * timers report back through the TimerCallbacks given to startTimers, passing this model, while
 * handleTimeout switches alarms off and empties the queue.
 */
package com.qualelor.ipenergizercontroller

import android.os.Looper
import android.os.Parcelable
import com.qualelor.ipenergizercontroller.timer.Timer
import com.qualelor.ipenergizercontroller.timer.TimerCallback
import com.qualelor.ipenergizercontroller.timer.TimerHandler

class EnergiserModel : Parcelable, EnergiserValues {
    /**
     * Set only by startTimers and null until then; the same holds for alarmHandler.
     */
    var intervalTimer: Timer? = null
        private set
    var alarmHandler: NotificationQueue? = null
        private set
    /**
     * Changed only by handleTimeout and setAlarmsEnabled.
     */
    private var alarmsEnabled = false
    private var callbacks: TimerCallbacks? = null

    companion object {
        /**
         * Indexed by input number from 0, so index 2 maps to INPUT3_ALARM. setInput reads it
         * directly, so when a queue is present an index outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        private val inputAlarmTypes = arrayOf(
            NotificationQueue.NotificationType.INPUT1_ALARM,
            NotificationQueue.NotificationType.INPUT2_ALARM,
            NotificationQueue.NotificationType.INPUT3_ALARM,
            NotificationQueue.NotificationType.INPUT4_ALARM
        )
    }

    interface TimerCallbacks {
        fun onIntervalTimeout(em: EnergiserModel)
        fun onAlarmTimeout(em: EnergiserModel)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor() : super()

    constructor(em: EnergiserValues) : super(em)

    /**
     * Copies into a new EnergiserValues the same fields that EnergiserManager.upsertEnergiser
     * copies, with GPIO data only for GPIO devices. EnergiserRepository.findByValues compares
     * these copies with ==.
     */
    fun toEnergiserValues() : EnergiserValues {
        val v = EnergiserValues()

        v.setEnergiserModel(getConvertedModel())
        v.setSignalStrength(getSignalStrength())
        v.setAlarmThreshold(getAlarmThreshold())
        v.setAlarmOverCurrentThreshold(getAlarmOverCurrentThreshold())
        v.setArmedState(getArmedState())
        v.setAppArmedState(getAppArmedState())
        v.setFenceVoltage(getFenceVoltage())
        v.setJoules(getJoules())
        v.setSupplyVoltage(getSupplyVoltage())
        v.setError(getError())
        v.setTemperature(getTemperature())
        v.setHostname(getHostname())
        v.setCanSeeIPEnergiser(isCanSeeIPEnergiser())
        v.setSiteName(getSiteName())
        v.setCredentials(getSerialno(), getPassword())
        v.setFirmwareVersion(getFirmwareVersion())
        v.setDeviceType(getDeviceType())
        v.setReal(getReal())
        v.setAmps(getAmps())
        v.setDfdState(isDfdState())
        v.setRelayStuckEnabled(isRelayStuckEnabled())

        if (getDeviceType() == EnergiserValues.DeviceType.GPIO) {
            v.setGpio(getGpio())
        }

        return v
    }

    /**
     * Replaces the stored callbacks and both timers, each of which posts through a TimerHandler on
     * looper. The interval timer waits intervalTimeout and the alarm queue's timer waits
     * newMessageCompleteAlarmTimeout. The anonymous callbacks read callbacks only when they fire,
     * so a later call also redirects timers created earlier.
     */
    fun startTimers(
        intervalTimeout: Int,
        newMessageStartAlarmTimeout: Int,
        newMessageCompleteAlarmTimeout: Int,
        looper: Looper?,
        timerCallbacks: TimerCallbacks
    ) {
        callbacks = timerCallbacks

        intervalTimer = Timer(
            object : TimerCallback {
                override fun run() {
                    callbacks?.onIntervalTimeout(this@EnergiserModel)
                }
            },
            intervalTimeout,
            false,
            TimerHandler(looper)
        )

        alarmHandler = NotificationQueue(
            Timer(
                object : TimerCallback {
                    override fun run() {
                        callbacks?.onAlarmTimeout(this@EnergiserModel)
                    }
                },
                newMessageCompleteAlarmTimeout,
                false,
                TimerHandler(looper)
            )
        )
    }

    fun setInput(index: Int, inputValue: String) {
        isInputTriggered(index)

        // The trigger test below runs after the new value is stored, so it judges the current
        // reading.
        getGpio().setInputValue(index, inputValue)

        if (alarmHandler != null) {
            // The input index goes into the notification too, so each input is queued separately.
            // Removal builds a fresh Notification2 with the same type and index, so it clears the
            // queued entry only if the queue matches notifications by those values.
            val notification = inputAlarmTypes[index]

            if (isInputTriggered(index)) {
                alarmHandler!!.addNotification(NotificationQueue.Notification2(notification, index))
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(NotificationQueue.Notification2(notification, index))
            }
        }
    }

    /**
     * The value is stored through super first so that isAmpsOverThreshold sees the new reading.
     * Every reading over the threshold adds the notification again and calls startTimer again.
     */
    override fun setAmps(amps: String) {
        super.setAmps(amps)

        if (alarmHandler != null) {
            if (isAmpsOverThreshold()) {
                alarmHandler!!.addNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.OVER_CURRENT_AMPS_ALARM
                    )
                )
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.OVER_CURRENT_AMPS_ALARM
                    )
                )
            }
        }
    }

    /**
     * armedState must be a decimal integer string, because toInt throws NumberFormatException
     * otherwise. A reported state of 0 while the model is still "N/A" asks queryModelFunc to fetch
     * the model, and it does so on every such report.
     */
    fun applyArmedState(armedState: String, queryModelFunc: (EnergiserModel) -> Unit) {
        super.setArmedState(armedState)

        // Query the energiser model if it is not known yet
        if (armedState.toInt() == 0) {
            if (getConvertedModel() == "N/A") {
                queryModelFunc(this)
            }
        }

        // Default the app armed state to the reported one
        if (getAppArmedState() == -1) {
            setAppArmedState(getArmedState())
        }

        // The defaulting above happens before this test, so on the first report the test sees the
        // reported state as the app state instead of -1.
        if (alarmHandler != null) {
            if (isArmStateMismatch()) {
                alarmHandler!!.addNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.ARMED_STATE_CHANGED
                    )
                )
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.ARMED_STATE_CHANGED
                    )
                )
            }
        }
    }

    /**
     * Called after the interval timer fired and the device was marked unseen. Like "offline", it
     * holds alarms off, and it drops the pending ones, which describe readings no longer current.
     */
    fun handleTimeout() {
        alarmsEnabled = false
        // The timer is stopped before the queue is cleared, so no scheduled alarm timeout is left
        // running for a queue that is about to be emptied.
        alarmHandler?.stopTimer()
        alarmHandler?.clearNotifications()
    }

    fun getAlarmsEnabled(): Boolean {
        return alarmsEnabled
    }

    fun setAlarmsEnabled(alarmsEnabled: Boolean) {
        this.alarmsEnabled = alarmsEnabled
    }

    /**
     * error may be null. super stores it first, then isRelayStuck decides from the stored state
     * whether RELAY_STUCK_ALARM is queued or cleared.
     */
    override fun setError(error: String?) {
        super.setError(error)

        if (alarmHandler != null) {
            if (isRelayStuck()) {
                alarmHandler!!.addNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.RELAY_STUCK_ALARM
                    )
                )
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.RELAY_STUCK_ALARM
                    )
                )
            }
        }
    }

    /**
     * A fence reading under the alarm threshold queues LOW_VOLTAGE_ALARM. Any later reading that
     * is not under it removes the notification, even after the timer has started.
     */
    override fun setFenceVoltage(fenceVoltage: String) {
        super.setFenceVoltage(fenceVoltage)

        if (alarmHandler != null) {
            if (isUnderAlarmThreshold()) {
                alarmHandler!!.addNotification(
                    NotificationQueue.Notification2(NotificationQueue.NotificationType.LOW_VOLTAGE_ALARM)
                )
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(
                    NotificationQueue.Notification2(NotificationQueue.NotificationType.LOW_VOLTAGE_ALARM)
                )
            }
        }
    }

    /**
     * OVER_CURRENT_REAL_ALARM is a separate type from the amps alarm, so each one clears only on
     * its own reading.
     */
    override fun setReal(real: String) {
        super.setReal(real)

        if (alarmHandler != null) {
            if (isRealOverThreshold()) {
                alarmHandler!!.addNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.OVER_CURRENT_REAL_ALARM
                    )
                )
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(
                    NotificationQueue.Notification2(
                        NotificationQueue.NotificationType.OVER_CURRENT_REAL_ALARM
                    )
                )
            }
        }
    }
}
