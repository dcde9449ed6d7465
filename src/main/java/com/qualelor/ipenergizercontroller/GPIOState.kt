/*
 * Keeps settings and readings for a list of inputs (AlarmSettings) and a list of outputs
 * (GPIOOutput), four of each by default, behind getters and setters that take an index. Settings
 * can be compared and copied between instances, saved to and loaded from a JSON array, and sent
 * through a Parcel. Incoming text sets input levels and output modes, and getInputState classifies
 * an input's level against its bounds. Inputs and outputs are paired by position, so the outputs
 * list should be at least as long as the inputs list.
 */
package com.qualelor.ipenergizercontroller

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GPIOState(
    ins: List<AlarmSettings> = List(4) { AlarmSettings() },
    outs: List<GPIOOutput> = List(4) { GPIOOutput() }
) : Parcelable {
    // Both lists are stored by reference, so changes made through the lists passed in are seen
    // here too.
    val inputs = ins
    private val outputs = outs
    // Compares only settings: each input's enabled flag, notification flag and both bounds, and
    // each output's enabled flag. Levels, digital, pulsed and high are not compared. The loops use
    // this instance's sizes, so other needs at least as many entries.
    fun matches(other: GPIOState): Boolean {
        for (i in inputs.indices) {
            if (other.inputs[i].enabled != inputs[i].enabled) return false
            if (other.inputs[i].generatesNotification != inputs[i].generatesNotification) return false
            if (other.inputs[i].upper != inputs[i].upper) return false
            if (other.inputs[i].lower != inputs[i].lower) return false
        }

        for (i in outputs.indices) if (other.outputs[i].enabled != outputs[i].enabled) return false

        return true
    }
    // Hands each element to its own copyTo, pairing by index, so other's lists must be at least as
    // long as these.
    fun copyTo(other: GPIOState) {
        for ((i, input) in inputs.withIndex()) input.copyTo(other.inputs[i])

        for ((i, output) in outputs.withIndex()) output.copyTo(other.outputs[i])
    }
    // Copies the same fields that matches compares and leaves levels, digital, pulsed and high in
    // other untouched.
    fun copySettingsTo(other: GPIOState) {
        for ((i, input) in inputs.withIndex()) {
            val t = other.inputs[i]
            t.enabled = input.enabled
            t.generatesNotification = input.generatesNotification
            t.upper = input.upper
            t.lower = input.lower
        }
        for ((i, output) in outputs.withIndex()) other.outputs[i].enabled = output.enabled
    }
    // Builds one object per input, joined with the output at the same index. The input level and
    // the output's high flag are not written. On a JSONException it prints the stack trace and
    // returns null.
    fun toJson(): JSONArray? {
        try {
            val array = JSONArray()
            for ((i, input) in inputs.withIndex()) {
                val o = JSONObject()
                o.put("inEnabled", input.enabled)
                o.put("inDigital", input.digital)
                o.put("inGenerates", input.generatesNotification)
                o.put("inUpper", input.upper)
                o.put("inLower", input.lower)
                o.put("outEnabled", outputs[i].enabled)
                o.put("outPulsed", outputs[i].pulsed)
                array.put(o)
            }
            return array
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    // Reads the keys that toJson writes into the existing objects, by index. A null array leaves
    // the state unchanged. array[i] throws JSONException when the array is shorter than inputs,
    // and an entry that is not an object fails the cast.
    @Throws(JSONException::class)
    fun fromJson(array: JSONArray?) {
        if (array == null) return

        for ((i, input) in inputs.withIndex()) {
            val o = array[i] as JSONObject

            input.enabled = o.getBoolean("inEnabled")
            input.digital = o.getBoolean("inDigital")
            input.generatesNotification = o.getBoolean("inGenerates")
            input.upper = o.getInt("inUpper")
            input.lower = o.getInt("inLower")

            outputs[i].enabled = o.getBoolean("outEnabled")
            outputs[i].pulsed = o.getBoolean("outPulsed")
        }
    }
    fun getInputLevel(i: Int): Int {
        return inputs[i].level
    }
    // Upper is tested before Lower, and a negative upper or lower bound turns that bound off. With
    // upper 80 and lower 20, level 90 gives Upper, 10 gives Lower and 50 gives None.
    fun getInputState(index: Int, level: Int): InputState {
        val input = inputs[index]
        val value = input.level
        if (!input.generatesNotification) return InputState.None

        // Digital inputs report Digital only when level is 1 and previousLevel is zero or less.
        if (input.digital) {
            return if (input.previousLevel > 0 || value != 1) InputState.None else InputState.Digital
        }
        // This means 0 <= upper < level. With upper 0, level 0 gives None but level 1 gives Upper.
        if (input.upper in 0..<value) return InputState.Upper
        // The test is strict, so with lower 20 a level of 20 is not Lower.
        if (input.lower >= 0 && value < input.lower) return InputState.Lower
        return InputState.None
    }

    fun getState(i: Int): InputState {
        return getInputState(i, getInputLevel(i))
    }

    fun getInputDisplay(i: Int): String {
        // Digital inputs show "Off" for 0 and "On" for any other level. Others show the number,
        // so 45 becomes "45%".
        if (inputs[i].digital) return if (inputs[i].level == 0) "Off" else "On"
        return "${inputs[i].level}%"
    }
    fun getOutputDisplay(i: Int): String {
        return if (outputs[i].high) "On" else "Off"
    }

    fun setInputValue(index: Int, value: String) {
        // Matching is case-sensitive. The previous level is kept in previousLevel before it is
        // overwritten.
        if ("on" == value) {
            inputs[index].previousLevel = inputs[index].level
            inputs[index].level = 1
            inputs[index].digital = true
        } else if ("off" == value) {
            inputs[index].previousLevel = inputs[index].level
            inputs[index].level = 0
            inputs[index].digital = true
        } else {
            // Any other text must be a whole number, with percent signs removed first, so "45%"
            // sets level 45 and clears digital. Text that does not parse makes !! throw a
            // NullPointerException.
            inputs[index].level = value.replace("%", "").toIntOrNull()!!
            inputs[index].digital = false
        }
    }

    fun setInputGenerates(index: Int, checked: Boolean) {
        inputs[index].generatesNotification = checked
    }

    fun isInputGenerating(i: Int): Boolean {
        return inputs[i].generatesNotification
    }

    fun isInputDigital(i: Int): Boolean {
        return inputs[i].digital
    }

    fun setInputEnabled(index: Int, checked: Boolean) {
        inputs[index].enabled = checked
    }

    fun isInputEnabled(i: Int): Boolean {
        return inputs[i].enabled
    }

    // Maps a mode code onto high and pulsed: "0" is low, "1" is high, "o" is low and pulsed, "p"
    // is high and pulsed. Any other string leaves the output unchanged, and enabled is never
    // touched here.
    fun setOutputMode(input: Int, value: String) {
        when (value) {
            "0" -> {
                outputs[input].high = false
                outputs[input].pulsed = false
            }
            "1" -> {
                outputs[input].high = true
                outputs[input].pulsed = false
            }
            "o" -> {
                outputs[input].high = false
                outputs[input].pulsed = true
            }
            "p" -> {
                outputs[input].high = true
                outputs[input].pulsed = true
            }
        }
    }

    fun isOutputEnabled(input: Int): Boolean {
        return outputs[input].enabled
    }

    fun setOutputEnabled(input: Int, checked: Boolean) {
        outputs[input].enabled = checked
    }

    fun isOutputPulsed(outputSelected: Int): Boolean {
        return outputs[outputSelected].pulsed
    }


    fun getInputLower(input: Int): Int {
        return inputs[input].lower
    }

    fun setInputLower(input: Int, value: Int) {
        inputs[input].lower = value
    }

    fun getInputUpper(input: Int): Int {
        return inputs[input].upper
    }

    fun setInputUpper(input: Int, value: Int) {
        inputs[input].upper = value
    }


    // Reads the two lists in the order writeToParcel writes them. The list sizes come from the
    // parcel, so they need not be four.
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(AlarmSettings.CREATOR) as List<AlarmSettings>,
        parcel.createTypedArrayList(GPIOOutput.CREATOR) as List<GPIOOutput>
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(inputs)
        parcel.writeTypedList(outputs)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Lets Android rebuild a GPIOState from a Parcel and create arrays of them.
    companion object CREATOR : Parcelable.Creator<GPIOState> {
        override fun createFromParcel(parcel: Parcel): GPIOState {
            return GPIOState(parcel)
        }

        override fun newArray(size: Int): Array<GPIOState?> {
            return arrayOfNulls(size)
        }
    }
}
