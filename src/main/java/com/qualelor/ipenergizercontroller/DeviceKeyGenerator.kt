/*
 * Derives a device key by hashing the serial number joined to the password.
 */
package com.qualelor.ipenergizercontroller

import com.qualelor.ipenergizercontroller.util.HashUtil
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

object DeviceKeyGenerator {

    fun createKey(serialNo: String, password: String): String? {
        return try {
            // Takes the first 23 characters of the hash, and returns null if the hash is null or
            // either exception is caught.
            HashUtil.hash(serialNo + password)?.substring(0, 23)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            null
        }
    }

}
