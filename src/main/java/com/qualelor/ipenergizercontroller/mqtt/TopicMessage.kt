package com.qualelor.ipenergizercontroller.mqtt

/**
 * One MQTT message: the topic it came on and its payload as text.
 */
class TopicMessage(val topic: String, val message: String) {
    // Payloads are UTF-8, as publishCommand encodes them.
    constructor(topic: String, payload: ByteArray) : this(topic, String(payload, Charsets.UTF_8))
}
