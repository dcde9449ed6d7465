/*
 * Holds the last known readings, settings and credentials of one fence device, and tells
 * registered listeners whenever a value actually changes. Each setter follows the same path: a
 * null argument is logged and ignored, an equal value is skipped, and a new value is stored,
 * passed to the matching energiser or alarm callback and then announced to every values listener.
 * The serial number and password feed DeviceKeyGenerator, whose key forms the publish and
 * subscribe topics and also decides equality. The alarm checks near the end combine readings with
 * thresholds and flags. The instance travels between components as a Parcelable, and the parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package com.qualelor.ipenergizercontroller

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.qualelor.ipenergizercontroller.kencove.R
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The gpio object passed here is kept for the instance's whole life. setGpio and the parcel
 * constructor copy into it rather than replacing it, so whoever supplied it sees the same state.
 */
open class EnergiserValues(private val gpio: GPIOState) : Parcelable {
    constructor() : this(GPIOState())

    /**
     * Stored in upper case by setEnergiserModel; "N/A" means no model has been reported.
     */
    private var model = "N/A"
    private var signalStrength = 0
    /**
     * -1 here, like the other numeric fields starting at -1 or -1.0, marks a value not yet known.
     * The text helpers turn -1.0 into "N/A", and the threshold checks treat -1 as switched off.
     */
    private var armedState = -1
    /**
     * Arm state requested by the app, compared with armedState by isArmStateMismatch.
     */
    private var appArmedState = -1
    private var fenceVoltage = -1.0
    private var joules = -1.0
    private var supplyVoltage = -1.0
    private var error = "N/A"
    private var temperature = -1.0
    private var hostname: String? = null
    private var canSeeIPEnergiser = false
    private var siteName: String = ""
    private var password: String = ""
    private var serialno: String = ""
    private var subscribeTopic: String = ""
    private var publishTopic: String = ""
    /**
     * Subscribe topic in use before the latest credential change. It is captured before the topics
     * are rebuilt, so a caller can still tell which topic it used before.
     */
    private var previousSubscribeTopic: String = ""
    /**
     * Voltage limit for isUnderAlarmThreshold; -1 disables that check.
     */
    private var alarmThreshold = -1
    /**
     * One limit shared by isAmpsOverThreshold and isRealOverThreshold; -1 disables both.
     */
    private var alarmOverCurrentThreshold = -1
    private var firmwareVersion: String? = null
    private var deviceType = DeviceType.UNKNOWN
    private var real = -1.0
    private var amps = -1.0
    /**
     * Chooses which current reading is compared with the over-current threshold: FALSE uses amps,
     * TRUE uses real.
     */
    private var dfdState = OnOffState.FALSE
    /**
     * Gates isRelayStuck; it starts TRUE while dfdState starts FALSE.
     */
    private var relayStuckState = OnOffState.TRUE
    /**
     * True when the most recent arm-state change came through setAppArmedState, and cleared when
     * setArmedState changes the device-reported state.
     */
    private var armedByApp = false
    /**
     * Each list holds a listener at most once, enforced by the add methods, and listeners are
     * called in the order they were added.
     */
    private val energiserListeners = mutableListOf<EnergiserListener>()
    private val alarmListeners = mutableListOf<AlarmListener>()
    private val valueListeners = mutableListOf<ValuesListener>()

    /**
     * Two-valued flag whose integer code, 0 or 1, is what goes into the parcel and what
     * getDfdValue and getRelayStuckCode return.
     */
    enum class OnOffState(private val code: Int)
    {
        FALSE(0),
        TRUE(1);

        fun isTrue(): Boolean
            { return code == 1 }
        fun getCode(): Int
            { return code }

        companion object
        {
            fun fromBoolean(tf: Boolean): OnOffState
            {
                return if (tf)
                    { TRUE }
                else
                    { FALSE }
            }
        }
    }

    /**
     * The integer codes are what toJson and the parcel store; UNKNOWN uses -1.
     */
    enum class DeviceType(private val code: Int)
    {
        UNKNOWN(-1),
        IP_ENERGIZER(1),
        IP_MONITOR(2),
        GPIO(3);

        fun getCode(): Int
            { return code }

        companion object
        {
            // Built once from values(), pairing each code with its constant for the lookup in
            // fromCode.
            private val codeList = values().map { Pair(it.code, it) }

            // Returns null when no constant has the code, for example 7; the parcel constructor
            // maps that null to UNKNOWN.
            fun fromCode(code: Int): DeviceType?
                { return codeList.firstOrNull { it.first == code }?.second }

            // The first two characters of the model name decide the device type
            fun fromModelPrefix(s: String) : DeviceType
            {
                // Example: "gp-4" becomes "GP-4" and its prefix "GP" gives GPIO, while "IPx" gives
                // IP_MONITOR. Any other prefix, including an empty string or "N/A", falls through
                // to IP_ENERGIZER.
                val code = s.uppercase(Locale.getDefault()).take(2)
                return when (code)
                {
                    "IP" -> IP_MONITOR
                    "GP" -> GPIO
                    else -> IP_ENERGIZER
                }
            }
        }
    }

    /**
     * One callback per changed field. The hostname, error, serial number and password callbacks
     * pass the new value; the others pass this instance so the listener can read it back.
     */
    interface EnergiserListener
    {
        fun onModelChanged(energiserValues: EnergiserValues)
        fun onSignalStrengthChanged(energiserValues: EnergiserValues)
        fun onArmedStateChanged(energiserValues: EnergiserValues)
        fun onAppArmedStateChanged(energiserValues: EnergiserValues)
        fun onFenceVoltageChanged(energiserValues: EnergiserValues)
        fun onSupplyVoltageChanged(energiserValues: EnergiserValues)
        fun onJoulesChanged(energiserValues: EnergiserValues)
        fun onErrorChanged(err: String)
        fun onTemperatureChanged(energiserValues: EnergiserValues)
        fun onHostnameChanged(newHostname: String?)
        fun onCanSeeChanged(energiserValues: EnergiserValues)
        fun onSiteNameChanged(energiserValues: EnergiserValues)
        fun onSerialnoChanged(serialno: String)
        fun onPasswordChanged(password: String)
        fun onSubscribeTopicChanged(energiserValues: EnergiserValues)
        fun onPublishTopicChanged(energiserValues: EnergiserValues)
        fun onFirmwareChanged(energiserValues: EnergiserValues)
        fun onRealChanged(energiserValues: EnergiserValues)
        fun onAmpsChanged(energiserValues: EnergiserValues)
        fun onDeviceTypeChanged(energiserValues: EnergiserValues)
        fun onGpioChanged(energiserValues: EnergiserValues)
    }

    /**
     * Callbacks for alarm-related settings and GPIO alarm state, fired by setRelayStuckEnabled,
     * setGpioAlarms, setDfdState and the two threshold setters.
     */
    interface AlarmListener
    {
        fun onRelayStuckChanged(energiserValues: EnergiserValues)
        fun onAlarmStateChanged(energiserValues: EnergiserValues)
        fun onDfdChanged(energiserValues: EnergiserValues)
        fun onAlarmThresholdChanged(energiserValues: EnergiserValues)
        fun onOverCurrentThresholdChanged(energiserValues: EnergiserValues)
    }

    /**
     * Fired by each setter that stores a field of this class, after that field's own callback. The
     * two topic updaters do not fire it, and neither do the GPIO forwarding setters near the end.
     */
    interface ValuesListener
    {
        fun onValuesChanged(energiserValues: EnergiserValues)
    }

    /**
     * Result of checkPreRequisites: reason holds the message for the first failed check, or null
     * if all checks passed or no context was given.
     */
    data class PreRequisitesReturnObj(var reason: String? = null,var preRequisitesMet: Boolean = false)

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change on one side must
     * be made on the other. Fields are assigned directly, so no callbacks fire.
     */
    constructor(parcel: Parcel) : this() {
        model = parcel.readString().toString()
        signalStrength = parcel.readInt()
        armedState = parcel.readInt()
        appArmedState = parcel.readInt()
        fenceVoltage = parcel.readDouble()
        joules = parcel.readDouble()
        supplyVoltage = parcel.readDouble()
        error = parcel.readString().toString()
        temperature = parcel.readDouble()
        hostname = parcel.readString()
        canSeeIPEnergiser = parcel.readByte() != 0.toByte()
        siteName = parcel.readString().toString()
        password = parcel.readString().toString()
        serialno = parcel.readString().toString()
        /**
         * Topics are not parcelled; they are rebuilt here from the serial number and password just
         * read.
         */
        updatePublishTopic()
        updateSubscribeTopic()
        /**
         * Read right after serialno, matching the write order; updateSubscribeTopic does not touch
         * this field.
         */
        previousSubscribeTopic = parcel.readString().toString()
        alarmThreshold = parcel.readInt()
        alarmOverCurrentThreshold = parcel.readInt()
        firmwareVersion = parcel.readString()
        deviceType = DeviceType.fromCode(parcel.readInt()) ?: DeviceType.UNKNOWN
        real = parcel.readDouble()
        amps = parcel.readDouble()
        dfdState = OnOffState.fromBoolean(parcel.readInt() == 1)
        relayStuckState = OnOffState.fromBoolean(parcel.readInt() == 1)
        /**
         * When the parcel holds no GPIO state, the default from this() is kept; otherwise its
         * contents are copied into the existing gpio.
         */
        parcel.readParcelable<GPIOState>(GPIOState::class.java.classLoader)?.copyTo(gpio)
    }

    /**
     * Copies another instance mostly through the setters, so derived state such as the topics
     * follows the source; a null source leaves all defaults. The new instance has no listeners
     * yet, so the setter callbacks reach nobody.
     */
    constructor(that: EnergiserValues?) : this() {
        if (that != null) {
            // setEnergiserModel also derives a device type from the model prefix; the next line
            // then replaces it with the source's own type.
            setEnergiserModel(that.getConvertedModel())
            setDeviceType(that.deviceType)
            signalStrength = that.signalStrength
            setArmedState(that.armedState)
            setAppArmedState(that.appArmedState)
            setFenceVoltage(that.fenceVoltage)
            setJoules(that.joules)
            setSupplyVoltage(that.supplyVoltage)
            error = that.error
            setTemperature(that.temperature)
            hostname = that.hostname
            setCanSeeIPEnergiser(that.canSeeIPEnergiser)
            siteName = that.siteName
            // Rebuilds both topics from the copied credentials. setCredentials sets
            // previousSubscribeTopic too, but the next line overwrites it with the source's value.
            setCredentials(that.serialno, that.password)
            previousSubscribeTopic = that.previousSubscribeTopic
            alarmThreshold = that.alarmThreshold
            alarmOverCurrentThreshold = that.alarmOverCurrentThreshold
            firmwareVersion = that.firmwareVersion
            setReal(that.real)
            setAmps(that.amps)
            setDfdState(that.dfdState.isTrue())
            setRelayStuckEnabled(that.relayStuckState.isTrue())
            // GPIO state is copied only for GPIO devices; other types keep the fresh GPIOState
            // from this().
            if (deviceType == DeviceType.GPIO)
                setGpio(that.gpio)
        }
    }

    private fun logNullValue(implementation: String, value: String)
    {
        Log.e("EnergiserValues: ", "$implementation has failed as $value was null")
    }

    /**
     * Called last in each setter, so values listeners see the field already updated.
     */
    private fun notifyValueListeners()
    {
        for (valueListener in valueListeners)
            valueListener.onValuesChanged(this)
    }

    /**
     * Returns readings to their unknown values and clears the GPIO state, but keeps the site name,
     * credentials, topics, thresholds and both OnOffState flags. error, hostname, firmwareVersion
     * and signalStrength are assigned directly and fire no callbacks; the other fields go through
     * their setters and notify if they change.
     */
    fun reset()
    {
        // "N/A" stays the same in upper case and its prefix "N/" maps to IP_ENERGIZER, so if the
        // model changes here the device type changes too.
        setEnergiserModel("N/A")
        signalStrength = 0
        setArmedState(-1)
        setAppArmedState(-1)
        setFenceVoltage(-1.0)
        setJoules(-1.0)
        setSupplyVoltage(-1.0)
        error = "N/A"
        setTemperature(-1.0)
        hostname = "N/A"
        firmwareVersion = "1.0.0"
        setReal(-1.0)
        setAmps(-1.0)
        setGpio(GPIOState())
    }

    fun getConvertedModel(): String = ModelStringConverter.convertModel(model)

    /**
     * Maps a signal reading given as text to a level from 1 to 4. For example, "-60" is not below
     * -65 but is below -55, giving 3; "-50" gives 4; text that does not parse gives 1.
     */
    fun getSignalLevel(value: String): Int
    {
        var ss : Float
        try
            { ss = value.toFloat() }
        catch (e: NumberFormatException)
        {
            e.printStackTrace()
            return 1
        }

        return when
        {
            ss < -70 -> 1
            ss < -65 -> 2
            ss < -55 -> 3
            // NaN fails every comparison, this one included, so it reaches the else branch and
            // gets level 1.
            ss >= -55 -> 4
            else -> 1
        }
    }

    /**
     * UNKNOWN always gives "N/A"; for the other types a null context falls back to the English
     * names.
     */
    fun deviceTypeName(context: Context?) =
         when (deviceType)
         {
             DeviceType.IP_ENERGIZER -> context?.getString(R.string.ipenergizer) ?: "IP Energizer"

             DeviceType.IP_MONITOR -> context?.getString(R.string.ipmonitor) ?: "IP Monitor"

             DeviceType.GPIO -> context?.getString(R.string.gpio) ?: "GPIO"

             DeviceType.UNKNOWN -> "N/A"
         }

    /**
     * A null model gives UNKNOWN. setEnergiserModel always passes a non-null string, so through
     * that path the type is never UNKNOWN.
     */
    fun setDeviceTypeFromModel(model: String?)
    {
        val type = (model?.let { DeviceType.fromModelPrefix(model) }) ?: DeviceType.UNKNOWN
        setDeviceType(type)
    }

    fun getFenceVoltage() = fenceVoltage

    /**
     * As in the other text helpers, -1.0 yields "N/A". Fence voltage, amps and real are shown as
     * bare numbers, while supply voltage, joules and temperature get a unit from resources, or an
     * English fallback when context is null.
     */
    fun fenceVoltageText(context: Context?) =
        if (fenceVoltage == -1.0)
            "N/A"
        else
            fenceVoltage.toString()

    fun getSupplyVoltage() = supplyVoltage

    fun supplyVoltageText(context: Context?) =
        if (supplyVoltage == -1.0)
            "N/A"
        else
            "${supplyVoltage}${context?.getString(R.string.volts) ?: "V"}"

    fun getJoules() = joules

    fun joulesText(context: Context?) =
        if (joules == -1.0)
            "N/A"
        else
            "${joules}${context?.getString(R.string.joules) ?: "J"}"

    fun getTemperature() = temperature

    fun temperatureText(context: Context?) =
        if (temperature == -1.0)
            "N/A"
        else
            "${temperature}${context?.getString(R.string.degrees) ?: "\u00B0C"}"

    fun getAmps() = amps

    fun ampsText(context: Context?) =
        if (amps == -1.0)
            "N/A"
        else
            amps.toString()

    fun getReal() = real

    fun realText(context: Context?) =
        if (real == -1.0)
            "N/A"
        else
            real.toString()

    fun getError() = error

    /**
     * This is the pattern shared by the nullable setters: null is logged and ignored, an unchanged
     * value fires nothing, and a new value fires its own callback and then the values listeners.
     */
    fun setTemperature(temp: Double?)
    {
        if (temp != null)
        {
            if (temperature != temp)
            {
                temperature = temp
                for (listener in energiserListeners)
                    { listener.onTemperatureChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setTemperature", "temperature") }
    }

    fun setTemperature(temperature: String)
    {
        try
            { setTemperature(temperature.toDouble()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "setTemperature failed")
            e.printStackTrace()
        }
    }

    /**
     * Marked open, like the String overloads of setFenceVoltage, setReal and setAmps, so a
     * subclass can intercept them.
     */
    open fun setError(err: String?)
    {
        if (err != null)
        {
            // isRelayStuck parses this text as a number, so changing error can change the
            // relay-stuck result.
            if (error != err)
            {
                error = err
                for (listener in energiserListeners)
                    { listener.onErrorChanged(error) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setError", "err") }
    }

    fun getSiteName() = siteName

    fun setSiteName(site: String?)
    {
        if (site != null)
        {
            if (siteName != site)
            {
                siteName = site
                for (listener in energiserListeners)
                    { listener.onSiteNameChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setSiteName", "siteName") }
    }

    /**
     * The comparison is done in upper case, so "abc" after "ABC" counts as no change. The device
     * type is set first and fires its own callbacks and values notification, so values listeners
     * can be called twice for a single model change.
     */
    fun setEnergiserModel(energiserModel: String)
    {
        if (model != energiserModel.uppercase(Locale.getDefault()))
        {
            model = energiserModel.uppercase(Locale.getDefault())
            setDeviceTypeFromModel(model)
            for (listener in energiserListeners)
                { listener.onModelChanged(this) }
            notifyValueListeners()
        }
    }

    fun getSignalStrength() = signalStrength

    fun setSignalStrength(sigStr: Int?)
    {
        if (sigStr != null)
        {
            if (signalStrength != sigStr)
            {
                signalStrength = sigStr
                for (listener in energiserListeners)
                    { listener.onSignalStrengthChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setSignalStrength", "signalStrength") }
    }

    fun getArmedState() = armedState

    /**
     * Any change to the device-reported state clears armedByApp, so isArmStateMismatch starts
     * comparing the two states again.
     */
    fun setArmedState(state: Int?)
    {
        if (state != null)
        {
            if (armedState != state)
            {
                armedState = state
                armedByApp = false
                for (listener in energiserListeners)
                    { listener.onArmedStateChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setArmedState", "armedState") }
    }

    fun setArmedState(armedState: String)
    {
        try
            { setArmedState(armedState.toInt()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "setArmedState failed")
            e.printStackTrace()
        }
    }

    fun getGpio() = gpio

    fun getDeviceType() = deviceType

    fun setDeviceType(type: DeviceType?)
    {
        if (type != null)
        {
            if (deviceType != type)
            {
                deviceType = type
                for (listener in energiserListeners)
                    { listener.onDeviceTypeChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setDeviceType", "type") }
    }

    fun getAppArmedState() = appArmedState

    /**
     * Marks the change as made by the app; an unchanged value leaves armedByApp as it was.
     */
    fun setAppArmedState(state: Int?)
    {
        if (state != null)
        {
            if (appArmedState != state)
            {
                appArmedState = state
                armedByApp = true
                for (listener in energiserListeners)
                    { listener.onAppArmedStateChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setAppArmedState", "appArmedState") }
    }

    fun getFirmwareVersion() = firmwareVersion

    /**
     * Null is stored like any other value here, and a change to or from null fires the callbacks.
     */
    fun setFirmwareVersion(newFirmwareVersion: String?)
    {
        if (firmwareVersion != newFirmwareVersion)
        {
            firmwareVersion = newFirmwareVersion
            for (listener in energiserListeners)
                { listener.onFirmwareChanged(this) }
            notifyValueListeners()
        }
    }

    /**
     * Key built from the serial number and password; when it is null, the topic updaters keep
     * their old topics.
     */
    private fun passwordHash(): String?
        { return DeviceKeyGenerator.createKey(serialno, password) }

    fun setSupplyVoltage(voltage: Double?)
    {
        if (voltage != null)
        {
            if (supplyVoltage != voltage)
            {
                supplyVoltage = voltage
                for (listener in energiserListeners)
                    { listener.onSupplyVoltageChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setSupplyVoltage", "supplyVoltage") }
    }

    fun setSupplyVoltage(supplyVoltage: String)
    {
        try
            { setSupplyVoltage(supplyVoltage.toDouble()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "setSupplyVoltage failed")
            e.printStackTrace()
        }
    }

    fun setFenceVoltage(voltage: Double?)
    {
        if (voltage != null)
        {
            if (fenceVoltage != voltage)
            {
                fenceVoltage = voltage
                for (listener in energiserListeners)
                    { listener.onFenceVoltageChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setFenceVoltage", "fenceVoltage") }
    }

    open fun setFenceVoltage(fenceVoltage: String)
    {
        try
            { setFenceVoltage(fenceVoltage.toDouble()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "set_fenceVoltage failed")
            e.printStackTrace()
        }
    }

    fun setJoules(j: Double?)
    {
        if (j != null)
        {
            if (joules != j)
            {
                joules = j
                for (listener in energiserListeners)
                    { listener.onJoulesChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setJoules", "joules") }
    }

    fun setJoules(joules: String)
    {
        try
            { setJoules(joules.toDouble()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "setJoules failed")
            e.printStackTrace()
        }
    }

    fun setReal(value: Double?)
    {
        if (value != null)
        {
            if (real != value)
            {
                real = value
                for (listener in energiserListeners)
                { listener.onRealChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setReal", "realAmps") }
    }

    open fun setReal(real: String)
    {
        try
            { setReal(real.toDouble()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "setReal failed")
            e.printStackTrace()
        }
    }

    fun setAmps(value: Double?)
    {
        if (value != null)
        {
            if (amps != value)
            {
                amps = value
                for (listener in energiserListeners)
                    { listener.onAmpsChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setAmps", "amps") }
    }

    open fun setAmps(amps: String)
    {
        try
            { setAmps(amps.toDouble()) }
        catch (e: NumberFormatException)
        {
            Log.e("EnergiserValues: ", "setAmps failed")
            e.printStackTrace()
        }
    }

    /**
     * Copies the given state into the existing gpio object instead of keeping the argument.
     * Notifies every time, with no equality check.
     */
    fun setGpio(gpio: GPIOState)
    {
        gpio.copyTo(this.gpio)
        for (listener in energiserListeners)
            { listener.onGpioChanged(this) }
        notifyValueListeners()
    }

    /**
     * Copies only the settings via copySettingsTo and fires onAlarmStateChanged when the incoming
     * state does not match the current one. Unlike setGpio, it does nothing when they match.
     */
    fun setGpioAlarms(gpio: GPIOState)
    {
        if (!gpio.matches(this.gpio))
        {
            gpio.copySettingsTo(this.gpio)
            for (listener in alarmListeners)
                { listener.onAlarmStateChanged(this) }
            notifyValueListeners()
        }
    }

    /**
     * A null argument is ignored without a log entry, unlike the other setters.
     */
    fun setDfdState(state: Boolean?)
    {
        if (state != null)
        {
            // The negated flag equals the argument only when they differ. For example, current
            // FALSE with state true gives true == true, a change; current FALSE with state false
            // gives true == false, which is skipped.
            if (!dfdState.isTrue() == state )
            {
                dfdState = OnOffState.fromBoolean(state)
                for (listener in alarmListeners)
                    { listener.onDfdChanged(this) }
                notifyValueListeners()
            }
        }
    }

    fun setRelayStuckEnabled(state: Boolean?)
    {
        if (state != null)
        {
            // Same change test as setDfdState, applied to the relay-stuck flag.
            if (!relayStuckState.isTrue() == state )
            {
                relayStuckState = OnOffState.fromBoolean(state)
                for (listener in alarmListeners)
                    { listener.onRelayStuckChanged(this) }
                notifyValueListeners()
            }
        }
    }

    // Armed state codes: 0 = disarmed, 1 = armed, 2 = sleep
    fun armedStatusText(context: Context?) =
         when (armedState)
         {
             0 -> context?.getString(R.string.disarmed) ?: "Off"

             1 -> context?.getString(R.string.armed) ?: "On"

             2 -> context?.getString(R.string.sleep) ?: "Sleep"

             else -> "N/A"
         }

    /**
     * Only codes 0 and 1 have names here, so an app state of 2 shows as "N/A".
     */
    private fun appArmedStatusText(context: Context?) =
         when (appArmedState)
         {
             0 -> context?.getString(R.string.disarmed) ?: "Off"

             1 -> context?.getString(R.string.armed) ?: "On"

             else -> "N/A"
         }

    fun getSubscribeTopic() = subscribeTopic

    /**
     * The topic is "wifi/" followed by the key. Only energiser listeners hear of a change; values
     * listeners are not notified here.
     */
    fun updateSubscribeTopic()
    {
        val h = passwordHash()
        if (h != null)
        {
            if (subscribeTopic != "wifi/$h")
            {
                subscribeTopic = "wifi/$h"
                for (listener in energiserListeners)
                    { listener.onSubscribeTopicChanged(this) }
            }
        }
        else
            { Log.e("EnergiserValues: ", "setSubscribeTopic had a null passwordHash") }
    }

    fun getPublishTopic() = publishTopic

    /**
     * Same as updateSubscribeTopic, with the prefix "controller/".
     */
    fun updatePublishTopic()
    {
        val h = passwordHash()
        if (h != null)
        {
            if (publishTopic != "controller/$h")
            {
                publishTopic = "controller/$h"
                for (listener in energiserListeners)
                    { listener.onPublishTopicChanged(this) }
            }
        }
        else
            { Log.e("EnergiserValues: ", "setPublishTopic had a null passwordHash") }
    }

    /**
     * Captures the old subscribe topic before rebuilding both topics, fires both the serial and
     * the password callback even if only one value changed, and returns this so calls can be
     * chained.
     */
    fun setCredentials(serialno: String, password: String): EnergiserValues
    {
        if (this.serialno != serialno || this.password != password)
        {
            previousSubscribeTopic = subscribeTopic
            this.serialno = serialno
            this.password = password
            updatePublishTopic()
            updateSubscribeTopic()
            for (listener in energiserListeners)
            {
                listener.onSerialnoChanged(this.serialno)
                listener.onPasswordChanged(this.password)
            }
            notifyValueListeners()
        }
        return this
    }

    fun getSerialno(): String
        { return serialno }

    fun setSerialno(newSerialno: String?)
    {
        if (newSerialno != null)
        {
            if (serialno != newSerialno)
            {
                // Captured before the topics are rebuilt, as in setCredentials; only the
                // serial-number callback fires here.
                previousSubscribeTopic = subscribeTopic
                serialno = newSerialno
                updatePublishTopic()
                updateSubscribeTopic()
                for (listener in energiserListeners)
                    { listener.onSerialnoChanged(serialno) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setSerialno", "serialno") }
    }

    fun getPassword(): String
        { return password }

    fun setPassword(newPassword: String?)
    {
        if (newPassword != null)
        {
            if (password != newPassword)
            {
                // Same order as setSerialno, but only the password callback fires.
                previousSubscribeTopic = subscribeTopic
                password = newPassword
                updatePublishTopic()
                updateSubscribeTopic()
                for (listener in energiserListeners)
                    { listener.onPasswordChanged(password) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setPassword", "password") }
    }

    /**
     * Empty until the first credential change that occurs while a subscribe topic exists.
     */
    fun getPreviousSubscribeTopic(): String
        { return previousSubscribeTopic }

    fun setAlarmThreshold(threshold: Int?)
    {
        if (threshold != null)
        {
            if (alarmThreshold != threshold)
            {
                alarmThreshold = threshold
                for (listener in alarmListeners)
                    { listener.onAlarmThresholdChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setAlarmThreshold", "alarmThreshold") }
    }

    fun getAlarmThreshold(): Int
        { return alarmThreshold }

    fun getAlarmOverCurrentThreshold(): Int
        { return alarmOverCurrentThreshold }

    fun setAlarmOverCurrentThreshold(overCurrentThreshold: Int?)
    {
        if (overCurrentThreshold != null)
        {
            if (alarmOverCurrentThreshold != overCurrentThreshold)
            {
                alarmOverCurrentThreshold = overCurrentThreshold
                for (listener in alarmListeners)
                    { listener.onOverCurrentThresholdChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setAlarmOverCurrentThreshold", "threshold") }
    }

    fun getHostname() = hostname

    /**
     * Like setFirmwareVersion, it accepts null and treats it as a normal value.
     */
    fun setHostname(newHostname: String?)
    {
        if (hostname != newHostname)
        {
            hostname = newHostname
            for (listener in energiserListeners)
                { listener.onHostnameChanged(newHostname) }
            notifyValueListeners()
        }
    }

    fun setCanSeeIPEnergiser(canSee: Boolean?)
    {
        if (canSee != null)
        {
            if (canSeeIPEnergiser != canSee)
            {
                canSeeIPEnergiser = canSee
                for (listener in energiserListeners)
                    { listener.onCanSeeChanged(this) }
                notifyValueListeners()
            }
        }
        else
            { logNullValue("setCanSeeIPEnergiser", "canSeeIPEnergiser") }
    }

    /**
     * Checks run in order and the first failure returns: empty site name, password shorter than 6
     * characters, serial number shorter than 6. Example: site "Farm" with password "abc12" (5
     * characters) returns reason4 even if the serial number is also short. With a null context the
     * reason stays null, but preRequisitesMet is still false.
     */
    fun checkPreRequisites(context: Context?): PreRequisitesReturnObj
    {
        val result = PreRequisitesReturnObj()
        if (siteName == "")
        {
            result.reason = context?.getString(R.string.fragment_configure_ipenergizer_reason0)
            return result
        }
        if (password.length < 6)
        {
            result.reason = context?.getString(R.string.fragment_configure_ipenergizer_reason4)
            return result
        }
        if (serialno.length < 6)
        {
            result.reason = context?.getString(R.string.fragment_configure_ipenergizer_reason3)
            return result
        }
        result.preRequisitesMet = true
        return result
    }

    /**
     * Writes configuration, not readings, including the password as stored; "gpio" appears only
     * for GPIO devices. A JSONException discards the whole object and the method returns null.
     */
    fun toJson(): JSONObject?
    {
        val json = JSONObject()
        try
        {
            json.put("sitename", siteName)
            json.put("alarmovercurrentthreshold", alarmOverCurrentThreshold)
            json.put("devicetype", deviceType.getCode())
            json.put("alarmthreshold", alarmThreshold)
            json.put("password", password)
            json.put("serialno", serialno)
            json.put("appArmedState", appArmedState)
            json.put("jsonDFD", dfdState.isTrue())
            json.put("jsonAlarmRelayStuckEnabled", relayStuckState.isTrue())
            if (deviceType == DeviceType.GPIO)
                { json.put("gpio", gpio.toJson()) }
        }
        catch (e : JSONException)
        {
            e.printStackTrace()
            return null
        }
        return json
    }

    /**
     * Example: the app sets 1, then the device reports 0. setArmedState clears armedByApp and 1 !=
     * 0 gives true. If the app then sets 0, armedByApp becomes true and the result is false. An
     * app state of -1, never set, is never a mismatch.
     */
    fun isArmStateMismatch() =
        if (armedByApp)
            false
        else
        {
            if (appArmedState != -1)
                appArmedState != armedState
            else
                false
        }

    /**
     * fenceVoltageText supplies either a bare number or "N/A" after the message text.
     */
    fun lowVoltageMessage(context: Context) =
        "${context.getString(R.string.notification_low_voltage)}${fenceVoltageText(context)}"

    fun lowVoltageHeader(context: Context): String
        { return "$siteName${context.getString(R.string.notification_low_voltage_header)}" }

    fun relayStuckMessage(context: Context): String
        { return "${context.getString(R.string.notification_relay_stuck)}${fenceVoltageText(context)}" }

    fun relayStuckHeader(context: Context): String
        { return "$siteName${context.getString(R.string.notification_relay_stuck_header)}" }

    fun overCurrentMessage(context: Context): String
        { return "${context.getString(R.string.notification_over_current_amps)}${ampsText(context)}" }

    fun realCurrentText(context: Context?): String
        { return "${context?.getString(R.string.notification_over_current_real) ?: "Real Current is\u0020"}${realText(context)}" }

    fun overCurrentHeader(context: Context): String
        { return "$siteName${context.getString(R.string.notification_over_current_header)}" }

    fun armedStateNotification(context: Context): String
    {
        return "${context.getString(R.string.notification_armed_state_pt1)}" +
            "${appArmedStatusText(context)}" +
            "${context.getString(R.string.notification_armed_state_pt2)}" +
            "${armedStatusText(context)}"
    }

    fun armedStateHeader(context: Context): String
        { return "$siteName${context.getString(R.string.notification_armed_state_heading)}" }

    /**
     * inputNumber is zero-based but shown one-based. Example: input 0 in the Lower state reads
     * "Input 1 is too low, now " followed by the gpio display text.
     */
    fun describeInput(context: Context, inputNumber: Int): String
    {
        val state = gpio.getState(inputNumber)
        val description = when (state)
        {
            InputState.Lower -> " is too low, now "
            InputState.Upper -> " is too high, now "
            else -> " is "
        }

        return "Input ${inputNumber + 1}$description${gpio.getInputDisplay(inputNumber)}"
    }

    /**
     * Uses the same one-based numbering as describeInput.
     */
    fun alarmTitle(context: Context, inputNumber: Int): String
        { return "$siteName Input ${inputNumber + 1} Alarm" }

    /**
     * Only an armed fence (state 1) with a threshold set can be under the threshold. Example:
     * threshold 5000 and fence voltage 4200.0 gives true while armed and false while disarmed.
     */
    fun isUnderAlarmThreshold(): Boolean
    {
        if (alarmThreshold == -1)
            return false

        val volts = getFenceVoltage()
        return ((armedState == 1) && (volts < alarmThreshold))
    }

    /**
     * The DFD flag selects the reading: when it is off this method checks amps, and when it is on
     * isRealOverThreshold checks real, so at most one of the two can be true. Example: threshold
     * 10, DFD off, amps 12.5 gives true.
     */
    fun isAmpsOverThreshold(): Boolean
    {
        if (alarmOverCurrentThreshold == -1)
            return false

        return !dfdState.isTrue() && getAmps() > alarmOverCurrentThreshold.toDouble()
    }

    fun isRealOverThreshold(): Boolean
    {
        if (alarmOverCurrentThreshold == -1)
            return false

        return (dfdState.isTrue() && getReal() > alarmOverCurrentThreshold.toDouble())
    }

    // Error code 31 reports a stuck relay
    fun isRelayStuck(): Boolean
    {
        if (!relayStuckState.isTrue())
            return false

        try
        {
            // Non-numeric error text such as "N/A" throws here, the exception is swallowed and the
            // result is false.
            val code = Integer.parseInt(error)
            if (code == 31)
                return true
        }
        catch (_: NumberFormatException) {}

        return false
    }

    fun hasInputTriggered(): Boolean
    {
        // Walks every index of gpio.inputs and stops at the first input whose state is not None.
        for (input in 0 until gpio.inputs.size)
        {
            if (isInputTriggered(input))
                return true
        }
        return false
    }

    fun isInputTriggered(inputNumber: Int): Boolean
    {
        return gpio.getState(inputNumber) != InputState.None
    }

    fun hasAnyAlarm(): Boolean
    {
        // The checks short-circuit in this order, so later ones are skipped once an alarm is
        // found.
        return isUnderAlarmThreshold() || isAmpsOverThreshold() || isRealOverThreshold() || isRelayStuck() || hasInputTriggered()
    }

    /**
     * Adding a listener that is already registered does nothing; the remove methods likewise do
     * nothing for an absent listener.
     */
    fun addEnergiserListener(listener: EnergiserListener)
    {
        if (!energiserListeners.contains(listener))
            { energiserListeners.add(listener) }
    }

    fun addAlarmListener(listener: AlarmListener)
    {
        if (!alarmListeners.contains(listener))
            { alarmListeners.add(listener) }
    }

    fun addValuesListener(listener: ValuesListener)
    {
        if (!valueListeners.contains(listener))
            { valueListeners.add(listener) }
    }

    fun removeEnergiserListener(listener: EnergiserListener)
    {
        if (energiserListeners.contains(listener))
            { energiserListeners.remove(listener) }
    }

    fun removeAlarmListener(listener: AlarmListener)
    {
        if (alarmListeners.contains(listener))
            { alarmListeners.remove(listener) }
    }

    fun removeValuesListener(listener: ValuesListener)
    {
        if (valueListeners.contains(listener))
            { valueListeners.remove(listener) }
    }

    /**
     * Pass-throughs to gpio. The setters below change gpio directly and fire no callbacks of their
     * own.
     */
    fun getInputDisplay(inputNumber: Int) = gpio.getInputDisplay(inputNumber)

    fun isOutputPulsed(outputNumber: Int) = gpio.isOutputPulsed(outputNumber)

    fun isInputEnabled(inputNumber: Int) = gpio.isInputEnabled(inputNumber)

    fun isInputDigital(inputNumber: Int) = gpio.isInputDigital(inputNumber)

    fun isInputGenerating(inputNumber: Int) = gpio.isInputGenerating(inputNumber)

    fun isOutputEnabled(outputNumber: Int) = gpio.isOutputEnabled(outputNumber)

    fun getInputLower(inputNumber: Int) = gpio.getInputLower(inputNumber)

    fun getOutputDisplay(outputNumber: Int) = gpio.getOutputDisplay(outputNumber)

    fun getInputUpper(inputNumber: Int) = gpio.getInputUpper(inputNumber)

    fun setInputEnabled(inputNumber: Int, enabled: Boolean)
        { gpio.setInputEnabled(inputNumber, enabled) }

    fun setInputGenerates(inputNumber: Int, generates: Boolean)
        { gpio.setInputGenerates(inputNumber, generates) }

    fun setOutputEnabled(outputNumber: Int, enabled: Boolean)
        { gpio.setOutputEnabled(outputNumber, enabled) }

    fun setInputUpper(inputNumber: Int, upper: Int)
        { gpio.setInputUpper(inputNumber, upper) }

    fun setInputLower(inputNumber: Int, lower: Int)
        { gpio.setInputLower(inputNumber, lower) }

    fun setOutputMode(outputNumber: Int, value: String)
        { gpio.setOutputMode(outputNumber, value) }

    /**
     * Must stay in the same order as the parcel constructor. The model is written converted by
     * ModelStringConverter rather than raw, and the topics are not written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(getConvertedModel())
        parcel.writeInt(getSignalStrength())
        parcel.writeInt(getArmedState())
        parcel.writeInt(getAppArmedState())
        parcel.writeDouble(getFenceVoltage())
        parcel.writeDouble(getJoules())
        parcel.writeDouble(getSupplyVoltage())
        parcel.writeString(getError())
        parcel.writeDouble(getTemperature())
        parcel.writeString(getHostname())
        parcel.writeByte(if (isCanSeeIPEnergiser()) 1 else 0)
        parcel.writeString(siteName)
        parcel.writeString(password)
        parcel.writeString(serialno)
        parcel.writeString(previousSubscribeTopic)
        parcel.writeInt(alarmThreshold)
        parcel.writeInt(alarmOverCurrentThreshold)
        parcel.writeString(firmwareVersion)
        parcel.writeInt(deviceType.getCode())
        parcel.writeDouble(real)
        parcel.writeDouble(amps)
        parcel.writeInt(dfdState.getCode())
        parcel.writeInt(relayStuckState.getCode())
        parcel.writeParcelable(gpio, flags)
    }

    fun isDfdState() = dfdState.isTrue()

    fun getDfdValue() = dfdState.getCode()

    fun isRelayStuckEnabled() = relayStuckState.isTrue()

    fun getRelayStuckCode() = relayStuckState.getCode()

    fun isCanSeeIPEnergiser() = canSeeIPEnergiser

    // Two instances are equal when their serial number and password give the same key
    override fun equals(other: Any?): Boolean
    {
        if (other === this)
            return true
        if (other !is EnergiserValues)
            return false
        // Two instances whose keys are both null also compare equal.
        return DeviceKeyGenerator.createKey(other.getSerialno(), other.getPassword()) == DeviceKeyGenerator.createKey(getSerialno(), getPassword())
    }

    // Built from the same key as equals, so equal instances share a hash code
    override fun hashCode(): Int
    {
        // The hash follows the serial number and password, so it changes whenever either of them
        // changes.
        return DeviceKeyGenerator.createKey(getSerialno(), getPassword()).hashCode()
    }

    override fun describeContents(): Int
        { return 0 }

    /**
     * Parcelable creator that rebuilds instances through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<EnergiserValues> {
        override fun createFromParcel(parcel: Parcel): EnergiserValues
            { return EnergiserValues(parcel) }

        override fun newArray(size: Int): Array<EnergiserValues?>
            { return arrayOfNulls(size) }
    }
}
