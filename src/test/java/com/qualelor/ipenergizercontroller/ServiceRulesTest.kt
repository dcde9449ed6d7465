/*
 * Checks the rules underneath the service without starting the app or a broker, using Robolectric
 * only for Android classes. It covers MQTTService.dispatch splitting a message into commands and
 * queries, and EnergiserRepository loading saved JSON in either key style. It also covers
 * EnergiserManager.syncEnergisers merging a new list into the one it holds, and the threshold
 * checks on EnergiserValues and its GPIO state. Each test builds its inputs directly and asserts
 * on the results.
 */
package com.qualelor.ipenergizercontroller

import android.os.HandlerThread
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import com.qualelor.ipenergizercontroller.mqtt.TopicMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the service's jobs rest on: parsing device messages, loading saved sites, syncing the app's list, judging alarms. */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {

    @Test
    fun commandParserSplitsPairsAndKeepsOnlyCommandsAndQueries() {
        val got = mutableListOf<String>()
        // The expected list shows what dispatch does. Keys and values are lowercased and the
        // trailing CR/LF is trimmed. Empty items and hello are dropped, and out10=1 is not
        // reported. Results keep their arrival order, with the model query in between.
        MQTTService.dispatch(TopicMessage("wifi/k", "Volts=7.5,SIGNAL=-67dBi\r\n,,model?,out10=1,hello,in2=45%,"), object : MQTTService.CommandListener {
            override fun onCommand(command: String, value: String, mqttValue: TopicMessage) { got += "${mqttValue.topic} $command=$value" }
            override fun onQuery(command: String) { got += "$command?" }
        })
        assertEquals(listOf("wifi/k volts=7.5", "wifi/k signal=-67dbi", "model?", "wifi/k in2=45%"), got)
    }

    @Test
    fun repositoryLoadsEitherKeyNameAndStopsAtASiteWithoutName() {
        // GPIO settings are saved as a nested JSON object under _gpioConfig.
        val gpio = GPIOState().apply { setInputGenerates(0, true); setInputUpper(0, 70) }.toJson()
        // The first entry uses underscore keys and the second the newer keys. The third has no
        // sitename, so loading stops there and the complete fourth entry is never read.
        val saved = JSONArray()
            .put(JSONObject("""{"_serialNumber":"SVCRU1","_password":"svcpw1","sitename":"Old keys","_appArmedState":1,"devicetype":3}""").put("_gpioConfig", gpio))
            .put(JSONObject("""{"serialno":"SVCRU2","password":"svcpw2","sitename":"New keys","alarmthreshold":4,"jsonDFD":true}"""))
            .put(JSONObject("""{"serialno":"SVCRU3","password":"svcpw3"}"""))
            .put(JSONObject("""{"serialno":"SVCRU4","password":"svcpw4","sitename":"After the gap"}"""))
        val app = RuntimeEnvironment.getApplication()
        EnergiserStorage.setEnergisers(app, JSONObject().put("energisers", saved).toString())
        // load is given a started HandlerThread. quitSafely ends the thread once the work already
        // queued has run.
        val thread = HandlerThread("rules").apply { start() }
        val repository = EnergiserRepository()
        // The timer callbacks are empty because only loading is checked.
        repository.load(app, thread, object : EnergiserModel.TimerCallbacks {
            override fun onIntervalTimeout(em: EnergiserModel) {}
            override fun onAlarmTimeout(em: EnergiserModel) {}
        })
        thread.quitSafely()

        assertEquals(listOf("Old keys", "New keys"), repository.energisers.map { it.getSiteName() })
        val (old, new) = repository.energisers
        // The subscribe topic is wifi/ followed by the key built from the serial and password.
        assertEquals("wifi/" + ServiceFixture.key("SVCRU1", "svcpw1"), old.getSubscribeTopic())
        assertEquals(listOf(1, 70), listOf(old.getAppArmedState(), old.getInputUpper(0)))
        assertEquals(listOf(true, true), listOf(old.getDeviceType() == EnergiserValues.DeviceType.GPIO, old.isInputGenerating(0)))
        // Fields missing from the JSON come back as -1 for both thresholds and the app armed
        // state. Relay-stuck checking comes back on.
        assertEquals(listOf(4, -1, -1), listOf(new.getAlarmThreshold(), new.getAlarmOverCurrentThreshold(), new.getAppArmedState()))
        assertEquals(listOf(true, true), listOf(new.isDfdState(), new.isRelayStuckEnabled()))
    }

    @Test
    fun managerSyncUpdatesInPlaceRemovesAndAdds() {
        val manager = EnergiserManager()
        val events = mutableListOf<String>()
        manager.addListener(object : EnergiserManager.EnergiserListener {
            override fun onAdded(energiserValues: EnergiserValues) { events += "added ${energiserValues.getSiteName()}" }
            override fun onRemoved(energiserValues: EnergiserValues) { events += "removed ${energiserValues.getSiteName()}" }
            override fun onChanged(energiserValues: EnergiserValues) { events += "changed" }
        })
        val kept = ServiceFixture.site("SVCRU5", "Kept")
        val dropped = ServiceFixture.site("SVCRU6", "Dropped")
        // The first sync only sets up the list, and its events are cleared so that only the second
        // sync's events are checked.
        manager.syncEnergisers(listOf(kept, dropped))
        events.clear()

        val update = ServiceFixture.site("SVCRU5", "Kept renamed").apply { setFenceVoltage(7.5) }
        // Equal entries, whatever their readings, share a hash code.
        assertEquals(kept.hashCode(), update.hashCode())
        // The equal entry for SVCRU5 updates the existing object in place, keeping the same
        // instance but taking the new name and voltage. SVCRU6 is dropped and SVCRU7 is appended.
        manager.syncEnergisers(listOf(update, ServiceFixture.site("SVCRU7", "New")))
        assertSame(kept, manager.getEnergisers()[0])
        assertEquals(listOf("Kept renamed", "New"), manager.getEnergisers().map { it.getSiteName() })
        assertEquals(7.5, kept.getFenceVoltage(), 0.0)
        // distinct is used because one sync can report changed more than once.
        assertEquals(listOf("changed", "removed Dropped", "added New"), events.distinct())

        events.clear()
        // Once removed, dropped no longer raises events, so only the change to kept is reported.
        dropped.setFenceVoltage(1.0)
        kept.setFenceVoltage(6.0)
        assertEquals(listOf("changed"), events)
    }

    @Test
    fun thresholdsAtMinusOneAreOffAndLowVoltageNeedsArmed() {
        // Both thresholds start at -1, which keeps both checks off even at 0.5 volts and 50 amps.
        val ev = EnergiserValues().apply { setArmedState(1); setFenceVoltage(0.5); setAmps(50.0) }
        assertEquals(listOf(false, false), listOf(ev.isUnderAlarmThreshold(), ev.isAmpsOverThreshold()))

        ev.setAlarmThreshold(4)
        ev.setAlarmOverCurrentThreshold(5)
        assertEquals(listOf(true, true), listOf(ev.isUnderAlarmThreshold(), ev.isAmpsOverThreshold()))
        // When disarmed, a low voltage is not an alarm.
        ev.setArmedState(0)
        assertFalse(ev.isUnderAlarmThreshold())
    }

    @Test
    fun dfdChoosesRealCurrentOverAmps() {
        // With DFD off, amps 9 is over 5 and real is ignored. With DFD on, amps is ignored and
        // real must pass 5, which 2.0 does not and 6.0 does.
        val ev = EnergiserValues().apply { setAlarmOverCurrentThreshold(5); setAmps(9.0); setReal(2.0) }
        assertEquals(listOf(true, false), listOf(ev.isAmpsOverThreshold(), ev.isRealOverThreshold()))
        ev.setDfdState(true)
        assertEquals(listOf(false, false), listOf(ev.isAmpsOverThreshold(), ev.isRealOverThreshold()))
        ev.setReal(6.0)
        assertEquals(listOf(false, true), listOf(ev.isAmpsOverThreshold(), ev.isRealOverThreshold()))
    }

    @Test
    fun relayStuckOnlyForAWhole31WhileEnabled() {
        val ev = EnergiserValues()
        // Only the exact text 31 counts. 310, a leading space and 31.0 do not, so the error is
        // matched as a string rather than as a number.
        assertEquals(listOf(true, false, false, false, false),
            listOf("31", "310", " 31", "31.0", "N/A").map { ev.setError(it); ev.isRelayStuck() })
        ev.setError("31")
        ev.setRelayStuckEnabled(false)
        assertFalse(ev.isRelayStuck())
    }

    @Test
    fun gpioInputUpperWinsOverLowerAndNeedsTheInputEnabled() {
        // As the Edit-site dialog sets them: upper limit 20 %, lower limit 80 %, so a reading of 50 % is past both.
        val ev = EnergiserValues().apply { setInputUpper(0, 20); setInputLower(0, 80) }
        // Each call stores the reading for input 0 and returns the state worked out from it.
        val state = { reading: String -> ev.getGpio().setInputValue(0, reading); ev.getGpio().getState(0) }
        // Until the input generates notifications, even a reading past both limits gives None.
        assertEquals(InputState.None, state("50%"))
        ev.setInputGenerates(0, true)
        assertEquals(InputState.Upper, state("50%"))
        // 50% is past both limits and gives Upper, so the upper limit is checked first. 10% is not
        // above 20 and is below 80, so only the lower limit applies.
        assertEquals(InputState.Lower, state("10%"))
        // A limit of -1 turns that limit off, so with both off no reading produces a state.
        ev.setInputUpper(0, -1)
        ev.setInputLower(0, -1)
        assertEquals(listOf(InputState.None, InputState.None), listOf(state("99%"), state("1%")))
    }
}
