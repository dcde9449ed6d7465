/*
 * Holds one output's three flags (pulsed, enabled, high) and sends them through an Android Parcel
 * as one byte each, which the Parcel constructor reads back in the same order. copyTo overwrites
 * another instance's flags in place, so anything holding that instance sees the change.
 */
package com.qualelor.ipenergizercontroller

import android.os.Parcel
import android.os.Parcelable

class GPIOOutput(
    var pulsed: Boolean = false,
    var enabled: Boolean = true,
    var high: Boolean = false
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    fun copyTo(other: GPIOOutput) {
        other.pulsed = pulsed
        other.enabled = enabled
        other.high = high
    }

    /**
     * The write order must match the read order in the Parcel constructor, or two flags would swap
     * on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (pulsed) 1 else 0)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeByte(if (high) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GPIOOutput> {
        override fun createFromParcel(parcel: Parcel): GPIOOutput {
            return GPIOOutput(parcel)
        }

        override fun newArray(size: Int): Array<GPIOOutput?> {
            return arrayOfNulls(size)
        }
    }
}
