/*
 * Passes a device's model string through untouched for display.
 */
package com.qualelor.ipenergizercontroller

object ModelStringConverter {
    // The model is shown as the device reports it, so converting again gives the same text.
    fun convertModel(model: String): String = model
}
