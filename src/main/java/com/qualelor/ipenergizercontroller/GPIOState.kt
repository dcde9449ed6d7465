package com.qualelor.ipenergizercontroller

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Defaults give four inputs and four outputs. toJson and fromJson index outputs by input position,
 * so outputs needs at least as many entries as inputs.
 */
class GPIOState(
    ins: List<AlarmSettings> = List(4) { AlarmSettings() },
    outs: List<GPIOOutput> = List(4) { GPIOOutput() }
) : Parcelable {
    val inputs = ins
    private val outputs = outs
    // Compares only the fields that copySettingsTo copies. Other must have at least as many
    // entries as this state.
    fun matches(other: GPIOState): Boolean {
        for (i in inputs.indices) {
            if (other.inputs[i].alarmEnabled != inputs[i].alarmEnabled) return false
            if (other.inputs[i].relayStuck != inputs[i].relayStuck) return false
            if (other.inputs[i].limit != inputs[i].limit) return false
            if (other.inputs[i].maxRetries != inputs[i].maxRetries) return false
        }

        for (i in outputs.indices) if (other.outputs[i].enabled != outputs[i].enabled) return false

        return true
    }
    fun copyTo(other: GPIOState) {
        for ((i, input) in inputs.withIndex()) input.copyTo(other.inputs[i])

        for ((i, output) in outputs.withIndex()) output.copyTo(other.outputs[i])
    }
    fun copySettingsTo(other: GPIOState) {
        for ((i, input) in inputs.withIndex()) {
            val t = other.inputs[i]
            t.alarmEnabled = input.alarmEnabled
            t.relayStuck = input.relayStuck
            t.limit = input.limit
            t.maxRetries = input.maxRetries
        }
        for ((i, output) in outputs.withIndex()) other.outputs[i].enabled = output.enabled
    }
    fun toJson(): JSONArray? {
        try {
            val array = JSONArray()
            // Output high is not written, so it does not survive a round trip through fromJson.
            for ((i, input) in inputs.withIndex()) {
                val o = JSONObject()
                o.put("inEnabled", input.alarmEnabled)
                o.put("inDigital", input.armed)
                o.put("inGenerates", input.relayStuck)
                o.put("inUpper", input.limit)
                o.put("inLower", input.maxRetries)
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

    @Throws(JSONException::class)
    fun fromJson(array: JSONArray?) {
        // A null array leaves the state unchanged. A short array or a non-object entry throws
        // after earlier entries were already applied.
        if (array == null) return

        for ((i, input) in inputs.withIndex()) {
            val o = array[i] as JSONObject

            input.alarmEnabled = o.getBoolean("inEnabled")
            input.armed = o.getBoolean("inDigital")
            input.relayStuck = o.getBoolean("inGenerates")
            input.limit = o.getInt("inUpper")
            input.maxRetries = o.getInt("inLower")

            outputs[i].enabled = o.getBoolean("outEnabled")
            outputs[i].pulsed = o.getBoolean("outPulsed")
        }
    }
    fun getInputLevel(i: Int): Int {
        return inputs[i].threshold
    }
    // Upper is tested before Lower, and a negative limit or maxRetries turns that bound off. With
    // limit 80 and maxRetries 20, threshold 90 gives Upper, 10 gives Lower and 50 gives None.
    fun getInputState(index: Int, level: Int): InputState {
        val input = inputs[index]
        val value = input.threshold
        if (!input.relayStuck) return InputState.None

        // Armed inputs report Digital only when threshold is 1 and delay is zero or less.
        if (input.armed) {
            return if (input.delay > 0 || value != 1) InputState.None else InputState.Digital
        }
        if (input.limit in 0..<value) return InputState.Upper
        if (input.maxRetries >= 0 && value < input.maxRetries) return InputState.Lower
        return InputState.None
    }

    fun getState(i: Int): InputState {
        return getInputState(i, getInputLevel(i))
    }

    fun getInputDisplay(i: Int): String {
        // Armed inputs show "Off" for 0 and "On" for any other threshold. Others show the number,
        // so 45 becomes "45%".
        if (inputs[i].armed) return if (inputs[i].threshold == 0) "Off" else "On"
        return "${inputs[i].threshold}%"
    }
    fun getOutputDisplay(i: Int): String {
        return if (outputs[i].high) "On" else "Off"
    }

    fun setInputValue(index: Int, value: String) {
        // Matching is case-sensitive. The previous threshold is kept in delay before it is
        // overwritten.
        if ("on" == value) {
            inputs[index].delay = inputs[index].threshold
            inputs[index].threshold = 1
            inputs[index].armed = true
        } else if ("off" == value) {
            inputs[index].delay = inputs[index].threshold
            inputs[index].threshold = 0
            inputs[index].armed = true
        } else {
            // "45%" parses to 45. Any other non-numeric text throws NullPointerException.
            inputs[index].threshold = value.replace("%", "").toIntOrNull()!!
            inputs[index].armed = false
        }
    }

    fun setInputGenerates(index: Int, checked: Boolean) {
        inputs[index].relayStuck = checked
    }

    fun isInputGenerating(i: Int): Boolean {
        return inputs[i].relayStuck
    }

    fun isInputDigital(i: Int): Boolean {
        return inputs[i].armed
    }

    fun setInputDigital(index: Int, checked: Boolean) {
        inputs[index].alarmEnabled = checked
    }

    fun isInputEnabled(i: Int): Boolean {
        return inputs[i].alarmEnabled
    }

    fun setOutputMode(input: Int, value: String) {
        // Any other string leaves the output unchanged, and enabled is never touched here.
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
        return inputs[input].maxRetries
    }

    fun setInputLower(input: Int, value: Int) {
        inputs[input].maxRetries = value
    }

    fun getInputUpper(input: Int): Int {
        return inputs[input].limit
    }

    fun setInputUpper(input: Int, value: Int) {
        inputs[input].limit = value
    }


    // Reads inputs then outputs, the same order that writeToParcel uses.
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

    companion object CREATOR : Parcelable.Creator<GPIOState> {
        override fun createFromParcel(parcel: Parcel): GPIOState {
            return GPIOState(parcel)
        }

        override fun newArray(size: Int): Array<GPIOState?> {
            return arrayOfNulls(size)
        }
    }
}
