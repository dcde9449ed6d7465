/*
 * Keeps the app's list of EnergiserValues and relays add, remove and change events to registered
 * EnergiserListener objects. The manager subscribes to an entry as its ValuesListener when the
 * entry is added and unsubscribes when it is removed, so changes an entry reports are forwarded
 * while it is held. All matching uses ==, so it follows however EnergiserValues defines equality.
 * syncEnergisers reconciles the held list with a freshly gathered one by updating, removing and
 * adding.
 */
package com.qualelor.ipenergizercontroller

import android.util.Log

class EnergiserManager : EnergiserValues.ValuesListener {
    private var energisers: MutableList<EnergiserValues> = ArrayList()
    private val listeners = ArrayList<EnergiserListener>()

    interface EnergiserListener {
        fun onAdded(energiserValues: EnergiserValues)
        fun onRemoved(energiserValues: EnergiserValues)
        fun onChanged(energiserValues: EnergiserValues)
    }

    /**
     * A duplicate by equality is only logged. Otherwise the entry is subscribed to before it is
     * stored and announced, so listeners never hear of an entry whose changes would not be
     * relayed.
     */
    fun addEnergiser(energiserValues: EnergiserValues) {
        val e = energisers.find {it == energiserValues}

        if (e != null) {
            Log.e("TAG_EnerValuesMana", "Already contains energiserValues, what gives?")
        }
        else {
            energiserValues.addValuesListener(this)
            energisers.add(energiserValues)

            for (listener in listeners) {
                listener.onAdded(energiserValues)
            }
        }
    }

    /**
     * Only syncEnergisers calls this, and an entry that is not held is ignored. The held instance,
     * not the argument, is unsubscribed and passed to onRemoved.
     */
    private fun removeEnergiser(energiserValues: EnergiserValues) {
        val e = energisers.find {it == energiserValues}

        if (e != null) {
            e.removeValuesListener(this)
            energisers.remove(e)

            for (listener in listeners) {
                listener.onRemoved(e)
            }
        }
    }

    override fun onValuesChanged(values: EnergiserValues) {
        for (listener in listeners) {
            listener.onChanged(values)
        }
    }

    /**
     * Returns the backing list itself, so callers see later additions and removals.
     */
    fun getEnergisers(): List<EnergiserValues> {
        return energisers
    }

    fun findEnergiser(energiserValues: EnergiserValues?) : EnergiserValues? {
        if (energiserValues == null) {
            return null
        }

        return energisers.find { it == energiserValues }
    }

    /**
     * Builds a throwaway EnergiserValues that carries only the serial and password, then looks for
     * a held entry equal to it.
     */
    fun findEnergiserBySerial(serialno : String, password: String) : EnergiserValues? {
        return findEnergiser(EnergiserValues().apply {setCredentials(serialno, password)})
    }

    /**
     * A match is updated field by field instead of being replaced, so the held instance, and every
     * reference listeners keep to it, stays the same. With no match, the entry goes to
     * addEnergiser.
     */
    fun upsertEnergiser(energiserValues: EnergiserValues){
        val energiser = energisers.find {it == energiserValues}

        if (energiser != null) {
            energiser.setEnergiserModel(energiserValues.getConvertedModel())
            energiser.setSignalStrength(energiserValues.getSignalStrength())
            energiser.setArmedState(energiserValues.getArmedState())
            energiser.setAppArmedState(energiserValues.getAppArmedState())
            energiser.setFenceVoltage(energiserValues.getFenceVoltage())
            energiser.setJoules(energiserValues.getJoules())
            energiser.setSupplyVoltage(energiserValues.getSupplyVoltage())
            energiser.setError(energiserValues.getError())
            energiser.setTemperature(energiserValues.getTemperature())
            energiser.setHostname(energiserValues.getHostname())
            energiser.setCanSeeIPEnergiser(energiserValues.isCanSeeIPEnergiser())
            energiser.setSiteName(energiserValues.getSiteName())
            energiser.setAlarmOverCurrentThreshold(energiserValues.getAlarmOverCurrentThreshold())
            energiser.setAlarmThreshold(energiserValues.getAlarmThreshold())
            energiser.setCredentials(energiserValues.getSerialno(), energiserValues.getPassword())
            energiser.setFirmwareVersion(energiserValues.getFirmwareVersion())
            energiser.setDeviceType(energiserValues.getDeviceType())
            energiser.setAmps (energiserValues.getAmps())
            energiser.setReal(energiserValues.getReal())
            energiser.setRelayStuckEnabled(energiserValues.isRelayStuckEnabled())
            energiser.setDfdState(energiserValues.isDfdState())

            // Device type was copied just above, so this check uses the incoming type: an entry
            // switching to GPIO receives the incoming GPIO data.
            if (energiser.getDeviceType() == EnergiserValues.DeviceType.GPIO){
                energiser.setGpio(energiserValues.getGpio())
            }
        }
        else {
            addEnergiser(energiserValues)
        }
    }

    /**
     * Walks a toList copy of the held list because removeEnergiser deletes from it during the
     * loop, which would otherwise throw ConcurrentModificationException.
     */
    fun syncEnergisers(localEnergiserValuesArrayList : List<EnergiserValues>){
        // Check for newly added and removed energisers
        for (globalEnergiser in energisers.toList()){
            val localEnergiser = localEnergiserValuesArrayList.find {it == globalEnergiser}

            if (localEnergiser != null){
                upsertEnergiser(localEnergiser)
            }
            else {
                removeEnergiser(globalEnergiser)
            }
        }

        // Collect the energisers that are not held yet
        val newLocalEnergisers = ArrayList<EnergiserValues>()
        // After the first pass, only entries that also appear in the local list remain held, so
        // anything not contained is new. For held [A, B] and local [B, C], B is updated, A is
        // removed and C is added here.
        for (e in localEnergiserValuesArrayList){
            if (!energisers.contains(e)){
                newLocalEnergisers.add(e)
            }
        }

        // Add the new ones
        for (e in newLocalEnergisers){
            upsertEnergiser(e)
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener hears an event once.
     */
    fun addListener(listener: EnergiserListener){
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: EnergiserListener){
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    fun setAllSeen(seen: Boolean){
        for (e in energisers){
            e.setCanSeeIPEnergiser(seen)
        }
    }
}
