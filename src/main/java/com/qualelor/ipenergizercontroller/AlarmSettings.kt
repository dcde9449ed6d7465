package com.qualelor.ipenergizercontroller

import android.os.Parcel
import android.os.Parcelable

/**
 * Plain alarm settings. Every field defaults, so no-argument construction is valid.
 */
class AlarmSettings(
    var armed: Boolean = false,
    var alarmEnabled: Boolean = true,
    var threshold: Int = -1,
    var relayStuck: Boolean = false,
    var delay: Int = 0,
    var limit: Int = -1,
    var maxRetries: Int = -1
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them. Each boolean is one byte, and any
     * nonzero byte is true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    fun isArmed(): Boolean = armed
    fun isAlarmEnabled(): Boolean = alarmEnabled
    fun isRelayStuck(): Boolean = relayStuck

    /**
     * Field order must stay in step with the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte((if (armed) 1 else 0).toByte())
        parcel.writeByte((if (alarmEnabled) 1 else 0).toByte())
        parcel.writeInt(threshold)
        parcel.writeByte((if (relayStuck) 1 else 0).toByte())
        parcel.writeInt(delay)
        parcel.writeInt(limit)
        parcel.writeInt(maxRetries)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds the static CREATOR field it needs to rebuild instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AlarmSettings> {
        override fun createFromParcel(parcel: Parcel): AlarmSettings {
            return AlarmSettings(parcel)
        }

        override fun newArray(size: Int): Array<AlarmSettings?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Copies all seven fields into other. Any field added to the class must be added here too.
     */
    fun copyTo(other: AlarmSettings) {
        other.armed = armed
        other.alarmEnabled = alarmEnabled
        other.limit = limit
        other.maxRetries = maxRetries
        other.relayStuck = relayStuck
        other.threshold = threshold
        other.delay = delay
    }
}
