/*
 * Shows the settings screen from the pref_energiser_settings XML and fills the summary of the
 * pref_key_app_version preference with the installed app's versionName.
 */
package com.qualelor.ipenergizercontroller.fragments

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.qualelor.ipenergizercontroller.kencove.R

class SettingsFragment: PreferenceFragmentCompat() {
    
    override fun onCreatePreferences( savedInstanceState: Bundle?, rootKey: String?) {
        
        addPreferencesFromResource( R.xml.pref_energiser_settings )
        
        val versionPref: Preference? =  findPreference( "pref_key_app_version" )
        
        versionPref?.run {
            try {
                // Asks PackageManager for this package's info; if the activity is null, the chain
                // yields null and the summary is cleared.
                summary = activity?.packageManager
                    ?.getPackageInfo( activity?.packageName.toString(), 0 )
                    ?.versionName
                
            } catch ( nameNotFoundException: PackageManager.NameNotFoundException ) {
                // If the package name is not found, the trace is printed and the summary keeps its
                // value from the XML.
                nameNotFoundException.printStackTrace()
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    companion object {
        val screen = FragmentTag.FRAGMENT_SETTINGS
        
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
