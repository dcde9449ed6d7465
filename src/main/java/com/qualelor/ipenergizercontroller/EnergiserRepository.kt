/*
 * Owns the list of EnergiserModel objects and persists it through EnergiserStorage as a JSON
 * object whose "energisers" array holds each model's own JSON. load replaces the whole list:
 * current models are removed with their timers stopped, then each stored entry is rebuilt. Each
 * rebuilt model has its timers started on the given HandlerThread's looper before it is added.
 * Lookups match by equality, by converted values or by subscribe topic.
 */
package com.qualelor.ipenergizercontroller

import android.content.Context
import android.os.HandlerThread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EnergiserRepository {
    val energiserModels: MutableList<EnergiserModel> = ArrayList()

    /**
     * A read-only view of energiserModels; both names reach the same list.
     */
    val energisers: List<EnergiserModel>
        get() = energiserModels

    /**
     * Writes nothing when serialization fails, so the stored JSON stays as it was.
     */
    fun save(context: Context) {
        val json = toJson()

        if (json != null) {
            EnergiserStorage.setEnergisers(context, json)
        }
    }

    fun load(
        context: Context,
        handlerThread: HandlerThread,
        timerCallbacks: EnergiserModel.TimerCallbacks) {
        val json = EnergiserStorage.getEnergisers(context)

        // An empty string means nothing is stored, and the current list is then kept as it is.
        if (json != "") {
            loadFromJson(json, handlerThread, timerCallbacks)
        }
    }

    /**
     * evt must be held, because for an absent model indexOf gives -1 and the list lookup throws
     * IndexOutOfBoundsException. Both timers are stopped before the model leaves the list.
     */
    fun removeEnergiser(evt: EnergiserModel) {
        val em = energiserModels[energiserModels.indexOf(evt)]
        val intervalTimer = em.intervalTimer

        intervalTimer?.stop()

        val alarmHandler = em.alarmHandler

        // Cancel any scheduled alarm
        alarmHandler?.stopTimer()

        energiserModels.remove(em)
    }

    /**
     * Returns the held instance equal to em, which may be a different object from the argument.
     */
    fun findExisting(em: EnergiserModel): EnergiserModel? {
        return if (energiserModels.contains(em)) {
            energiserModels[energiserModels.indexOf(em)]
        } else null
    }

    /**
     * Builds an EnergiserValues copy of every model on each call and compares each copy to ev with
     * ==.
     */
    fun findByValues(ev: EnergiserValues) : EnergiserModel? {
        return energiserModels.find { it.toEnergiserValues() == ev}
    }

    /**
     * Returns the first model whose subscribe topic equals topic, or null if none does.
     */
    fun findByTopic(topic: String): EnergiserModel? {
        for (em in energiserModels) {
            if (em.getSubscribeTopic() == topic) {
                return em
            }
        }

        return null
    }

    /**
     * A JSONException is printed and turned into null, which save treats as nothing to write.
     */
    private fun toJson(): String? {
        try {
            val root = JSONObject()
            val energisers = JSONArray()

            for (m in energiserModels) {
                val e = m.toJson()
                energisers.put(e)
            }

            root.put("energisers", energisers)
            return root.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    private fun loadFromJson(
        wholeConfig: String,
        handlerThread: HandlerThread,
        timerCallbacks: EnergiserModel.TimerCallbacks
    ) {
        // Removes every current model first, iterating over a copy because removeEnergiser edits
        // the list, so that no old timers outlive the reload.
        for (em in energiserModels.toList()) {
            removeEnergiser(em)
        }

        // Only JSONException is caught. A malformed JSON string or a missing required field ends
        // the loop, and the entries parsed so far are kept. The "Couldn't get serial" and
        // "Couldn't get password" Exceptions below are not caught and propagate out of load.
        try {
            val root = JSONObject(wholeConfig)
            val jsonEnergisers = root.getJSONArray("energisers")
            var i = 0
            val max = jsonEnergisers.length()
            while (i < max) {
                val e = jsonEnergisers.getJSONObject(i)
                val em = EnergiserModel()

                // Both key spellings are accepted and checked in list order, so an entry that has
                // both "_serialNumber" and "serialno" uses "_serialNumber".
                val serialKeys = listOf("_serialNumber", "serialno")
                val serialKey = findFirstKey(serialKeys, e)
                val serialno = if (serialKey != null) e.getString(serialKey) else null

                if (serialno == null) throw Exception("Couldn't get serial")
                val passwordKeys = listOf("_password", "password")
                val passwordKey = findFirstKey(passwordKeys, e)
                val password = if (passwordKey != null) e.getString(passwordKey) else null

                if (password == null) throw Exception("Couldn't get password")

                em.setCredentials(serialno, password)

                // optInt falls back to the default when the key is missing
                em.setAlarmThreshold(e.optInt("alarmthreshold", -1))
                em.setDeviceType(
                    EnergiserValues.DeviceType.fromCode(e.optInt(
                        "devicetype",
                        EnergiserValues.DeviceType.IP_ENERGIZER.getCode())))
                // getString throws a JSONException when "sitename" is missing, which ends the load
                // at this entry.
                em.setSiteName(e.getString("sitename"))

                val keys = listOf(
                    "_appArmedState",
                    "appArmedState"
                )
                val appArmedStateKey = findFirstKey(keys, e)

                // Passes null when neither key exists. A key that is present but holds a
                // non-numeric value becomes 0 through optInt.
                em.setAppArmedState(if (appArmedStateKey == null) null else e.optInt(appArmedStateKey))

                // optInt falls back to the default when the key is missing
                em.setAlarmOverCurrentThreshold(e.optInt("alarmovercurrentthreshold", -1))

                em.setDfdState(e.optBoolean("jsonDFD", EnergiserValues.OnOffState.FALSE.isTrue()))

                em.setRelayStuckEnabled(e.optBoolean(
                    "jsonAlarmRelayStuckEnabled",
                    EnergiserValues.OnOffState.TRUE.isTrue()
                ))

                val gpioConfigKeys = listOf("_gpioConfig", "gpio")
                val gpioConfigKey = findFirstKey(gpioConfigKeys, e)

                if (gpioConfigKey != null) {
                    // GPIO settings are applied only when the key exists and holds an array;
                    // anything else leaves the defaults.
                    val inputArray = e.optJSONArray(gpioConfigKey)

                    if (inputArray != null) {
                        em.getGpio().fromJson(inputArray)
                    }
                }

                // A model's timers start and it is added only after all of its required fields
                // parsed, so an entry that fails leaves no timers running.
                // Interval timeout 10000, alarm completion timeout 2000.
                em.startTimers(
                    10000,
                    2000,
                    2000,
                    handlerThread.looper,
                    timerCallbacks
                )
                energiserModels.add(em)
                i++
            }
        } catch (jse: JSONException) {
            jse.printStackTrace()
        }
    }

    /**
     * Precedence follows the order of queries. Returns null when none of the queries is a key of
     * json.
     */
    fun findFirstKey(queries: List<String>, json: JSONObject): String? {
        for (q in queries) {
            if (json.has(q)) {
                return q
            }
        }

        return null
    }
}
