/*
 * Holds the settings of one alarm (two switches, current and previous level, upper and lower
 * bounds, and whether it raises a notification) and carries them through Android Parcels. copyTo
 * copies them into an existing instance.
 */
package com.qualelor.ipenergizercontroller

import android.os.Parcel
import android.os.Parcelable

class AlarmSettings(
    var digital: Boolean = false,
    var enabled: Boolean = true,
    var level: Int = -1,
    var generatesNotification: Boolean = false,
    var previousLevel: Int = 0,
    var upper: Int = -1,
    var lower: Int = -1
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, each Boolean as one byte
     * where any nonzero value means true. Changing the order on one side alone garbles every field
     * after the change.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (digital) 1 else 0)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeInt(level)
        parcel.writeByte(if (generatesNotification) 1 else 0)
        parcel.writeInt(previousLevel)
        parcel.writeInt(upper)
        parcel.writeInt(lower)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AlarmSettings> {
        override fun createFromParcel(parcel: Parcel): AlarmSettings {
            return AlarmSettings(parcel)
        }

        override fun newArray(size: Int): Array<AlarmSettings?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Overwrites all seven fields of other in place, so code holding other sees the new values
     * without swapping its reference.
     */
    fun copyTo(other: AlarmSettings) {
        other.digital = digital
        other.enabled = enabled
        other.upper = upper
        other.lower = lower
        other.generatesNotification = generatesNotification
        other.level = level
        other.previousLevel = previousLevel
    }
}
