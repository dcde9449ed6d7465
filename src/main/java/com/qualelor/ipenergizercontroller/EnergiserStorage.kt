/*
 * Saves and reads one string under the "energisers" key in the app's default shared preferences.
 * Nothing here parses the value; callers own its format.
 */
package com.qualelor.ipenergizercontroller

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit

object EnergiserStorage {
    fun getEnergisers(context: Context): String {
      val prefs = PreferenceManager.getDefaultSharedPreferences(context)
      // Returns an empty string when nothing has been saved yet, and also maps a null result to an
      // empty string.
      return prefs.getString("energisers", "") ?: ""
    }

    fun setEnergisers(context: Context, value: String) {
      val prefs = PreferenceManager.getDefaultSharedPreferences(context)
      // The androidx edit helper applies asynchronously by default, so the write may reach disk
      // after this returns.
      prefs.edit {
        putString("energisers", value)
      }
    }


}
