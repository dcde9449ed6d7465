/*
 * Gives each fragment screen a fixed tag; toString returns the stored name, which here matches
 * each constant's own name.
 */
package com.qualelor.ipenergizercontroller.fragments

enum class FragmentTag(private val tagName: String) {
    FRAGMENT_SITE("FRAGMENT_SITE"),
    FRAGMENT_DEVICE_DETAILS("FRAGMENT_DEVICE_DETAILS"),
    FRAGMENT_EDIT_SITES("FRAGMENT_EDIT_SITES"),
    FRAGMENT_CONFIGURE_IP_ENERGIZER("FRAGMENT_CONFIGURE_IP_ENERGIZER"),
    FRAGMENT_SETTINGS("FRAGMENT_SETTINGS");

    override fun toString(): String {
        return tagName
    }
}
