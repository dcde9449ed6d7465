/*
 * Turns text into its SHA-1 digest, always 40 hex characters whatever the input length.
 */
package com.qualelor.ipenergizercontroller.util

import java.security.MessageDigest

object HashUtil {
    // SHA-1 of the UTF-8 text as a lowercase hex string of 40 characters.
    fun hash(text: String): String? =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
