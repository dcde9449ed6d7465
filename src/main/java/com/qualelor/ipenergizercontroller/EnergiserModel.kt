package com.qualelor.ipenergizercontroller

import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.qualelor.ipenergizercontroller.timer.Timer
import com.qualelor.ipenergizercontroller.timer.TimerCallback
import com.qualelor.ipenergizercontroller.timer.TimerHandler

/**
 * EnergiserValues with per-device timers and a NotificationQueue. The overridden setters add or
 * remove alarm notifications as the parsed value crosses its condition.
 */
class EnergiserModel : Parcelable, EnergiserValues {
    var intervalTimer: Timer? = null
        private set
    var alarmHandler: NotificationQueue? = null
        private set
    private var alarmsEnabled = false
    /**
     * Read when a timer fires, so timeouts reach the callbacks from the latest startTimers call.
     */
    private var callbacks: TimerCallbacks? = null

    companion object {
        /**
         * Indexed by input number. setInput accepts only 0 to 3, and any other index throws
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

    /**
     * This write order is the parcel layout. Anything reading these parcels must consume the
     * fields in exactly this sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(convertedModel)
        parcel.writeInt(signalStrength)
        parcel.writeInt(armedState)
        parcel.writeInt(armedState)
        parcel.writeDouble(fenceVoltage)
        parcel.writeDouble(joules)
        parcel.writeDouble(supplyVoltage)
        parcel.writeString(error)
        parcel.writeDouble(temperature)
        parcel.writeString(hostname)
        parcel.writeByte((if (isCanSeeIPEnergiser) 1 else 0).toByte())
        parcel.writeString(siteName)
        parcel.writeString(password)
        parcel.writeString(serialno)
        parcel.writeString(previousSubscribeTopic)
        parcel.writeInt(alarmThreshold)
        parcel.writeInt(alarmOverCurrentThreshold)
        parcel.writeString(firmwareVersion)
        parcel.writeInt(deviceType.code)
        parcel.writeDouble(real)
        parcel.writeDouble(amps)
        parcel.writeInt(dfdValue)
        parcel.writeInt(relayStuckCode)
        parcel.writeParcelable(getGpio2(), 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor() : super()

    constructor(em: EnergiserValues) : super(em)

    /**
     * Flat copy into a plain EnergiserValues without timers or queue.
     * EnergiserRepository.findByValues compares models through this copy.
     */
    fun toEnergiserValues() : EnergiserValues {
        val v = EnergiserValues()

        v.setEnergiserModel(convertedModel)
        v.signalStrength = signalStrength
        v.alarmThreshold = alarmThreshold
        v.alarmOverCurrentThreshold = alarmOverCurrentThreshold
        v.armedState = armedState
        v.appArmedState = appArmedState
        v.fenceVoltage = fenceVoltage
        v.joules = joules
        v.supplyVoltage = supplyVoltage
        v.error = error
        v.temperature = temperature
        v.hostname = hostname
        v.isCanSeeIPEnergiser = isCanSeeIPEnergiser
        v.siteName = siteName
        v.setCredentials(serialno, password)
        v.firmwareVersion = firmwareVersion
        v.deviceType = deviceType
        v.real = real
        v.setAmps(amps)
        v.isDfdState = isDfdState
        v.isRelayStuckEnabled = isRelayStuckEnabled

        // gpio is carried over only for GPIO devices, matching upsertEnergiser.
        if (deviceType == EnergiserValues.DeviceType.GPIO) {
            v.gpio = gpio
        }

        return v
    }

    /**
     * Only overwrites the timer references. Existing timers must be stopped first, for example
     * through EnergiserRepository.removeEnergiser.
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

        // The alarm timer is owned by the queue, so startTimer and stopTimer on alarmHandler drive
        // it.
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

    /**
     * Before startTimers, alarmHandler is null: values are stored but no notification is queued.
     */
    fun setInput(index: Int, inputValue: String) {
        isInputTriggered(index)

        gpio2.setInputValue(index, inputValue)

        if (alarmHandler != null) {
            val notification = inputAlarmTypes[index]

            // A triggered input queues its alarm and starts the timer. A cleared input only
            // removes its notification and leaves the timer alone.
            if (isInputTriggered(index)) {
                alarmHandler!!.addNotification(NotificationQueue.Notification2(notification, index))
                alarmHandler!!.startTimer()
            } else {
                alarmHandler!!.removeNotification(NotificationQueue.Notification2(notification, index))
            }
        }
    }

    override fun setAmps(amps: String) {
        // The parent stores the new value first, so the threshold check below sees it.
        super.setAmps(amps)

        if (alarmHandler != null) {
            if (isAmpsOverThreshold) {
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

    fun applyArmedState(armedState: String, queryModelFunc: (EnergiserModel) -> Unit) {
        // armedState.toInt() below throws NumberFormatException for non-numeric input.
        super.setArmedState(armedState)

        // Query the energiser model if it is not known yet
        if (armedState.toInt() == 0) {
            // The model is queried only when it is still the "N/A" placeholder and the reported
            // state is 0.
            if (convertedModel == "N/A") {
                queryModelFunc(this)
            }
        }

        // Default the app armed state to the reported one
        if (appArmedState == -1) {
            appArmedState = this.armedState
        }

        if (alarmHandler != null) {
            // The mismatch is checked after defaulting.
            if (isArmStateMismatch) {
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

    fun getAlarmsEnabled(): Boolean {
        return alarmsEnabled
    }

    fun setAlarmsEnabled(alarmsEnabled: Boolean) {
        this.alarmsEnabled = alarmsEnabled
    }

    override fun setError(error: String?) {
        // The parent stores first, so isRelayStuck reflects the new error.
        super.setError(error)

        if (alarmHandler != null) {
            if (isRelayStuck) {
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

    override fun setFenceVoltage(fenceVoltage: String) {
        // The parent stores first, so isUnderAlarmThreshold reflects the new voltage.
        super.setFenceVoltage(fenceVoltage)

        if (alarmHandler != null) {
            if (isUnderAlarmThreshold) {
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

    override fun setReal(real: String) {
        // The parent stores first, so isRealOverThreshold reflects the new value.
        super.setReal(real)

        if (alarmHandler != null) {
            if (isRealOverThreshold) {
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
