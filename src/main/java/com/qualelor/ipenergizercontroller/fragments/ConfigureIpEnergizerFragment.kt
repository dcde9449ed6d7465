/*
 * Collects the Wi-Fi network name and password plus the device serial number and password for an
 * IP energiser, and passes them to the hosting activity. The spinner is filled from the host's
 * Wi-Fi scanner, and picking an entry copies its SSID into the editable name field. The submit
 * button checks the four fields and either calls ConfigureCallbacks.submit or shows a toast naming
 * the first failing rule. The hosting activity must implement both ConfigureCallbacks and
 * SiteHost, and both references are dropped in onDetach.
 */
package com.qualelor.ipenergizercontroller.fragments

import android.content.Context
import android.net.wifi.ScanResult
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.qualelor.ipenergizercontroller.adapter.WifiSsidAdapter
import com.qualelor.ipenergizercontroller.kencove.R

class ConfigureIpEnergizerFragment: Fragment(), AdapterView.OnItemSelectedListener {
    
    private var ssidSpinner: AppCompatSpinner? = null
    private var adapter: WifiSsidAdapter? = null
    
    private var ssidNameEdit: AppCompatEditText? = null
    private var serialNoEdit: AppCompatEditText? = null
    
    private var ssidPasswordEdit: AppCompatEditText? = null
    private var devicePasswordEdit: AppCompatEditText? = null
    
    private var submitButton: AppCompatButton? = null
    
    private var callbacks: ConfigureCallbacks? = null
    private var host: SiteHost? = null

    override fun onAttach( context: Context ) {
        super.onAttach( context )
        
        // One object fills both roles; an activity missing either interface fails attachment with
        // a RuntimeException.
        if ( context is ConfigureCallbacks && context is SiteHost ) {
            callbacks = context
            host = context
        } else {
            throw RuntimeException( "$context must implement ConfigureCallbacks and SiteHost" )
        }
    }
    
    override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate( R.layout.fragment_configure_ipenergizer, container, false )
    
        // The root view carries the companion's screen value; the adapter below is built only when
        // both context and host are present, otherwise the spinner gets a null adapter and lists
        // no networks.
        view.tag = screen
    
        // Create SSID list adapter
        adapter = context?.let { ctx ->
            host?.let { siteHost ->
                WifiSsidAdapter(
                    ctx,
                    siteHost,
                    R.layout.spinner_ssid,
                    siteHost.activityViewModel?.getWifiScanner()!!.getNonIpeNamedResults()
                )
            }
        }

        // Find spinner
        ssidSpinner = view.findViewById( R.id.ssid_spinner )
    
        // set adapter
        ssidSpinner?.adapter = adapter
    
        // set listeners
        ssidSpinner?.onItemSelectedListener = this
    
        // Setup spinner SSID password edit
        ssidPasswordEdit = view.findViewById( R.id.et_ssid_password )
    
        // Setup text edit fields
        ssidNameEdit = view.findViewById( R.id.et_ssid_name )
        serialNoEdit = view.findViewById( R.id.et_device_serialno )
        devicePasswordEdit = view.findViewById( R.id.et_device_password )
    
        // Setup submit button and listener
        submitButton = view.findViewById( R.id.btn_submit )
        // The edits are read at click time, so the checks see whatever the user typed or the
        // spinner copied in.
        submitButton?.setOnClickListener {
            // Each edit is assigned in onCreateView; if any is null the click is ignored.
            val ssidPassword = ssidPasswordEdit ?: return@setOnClickListener
            val ssidName = ssidNameEdit ?: return@setOnClickListener
            val serialNo = serialNoEdit ?: return@setOnClickListener
            val devicePassword = devicePasswordEdit ?: return@setOnClickListener
            
            // Accepts a Wi-Fi password that is empty or at least 8 characters, a non-empty network
            // name, and a serial number and device password of at least 6 characters each; for
            // example name "Barn", empty Wi-Fi password, serial "123456" and device password
            // "abcdef" pass.
            if (( // ssid password is either empty or at least 8 characters
                ssidPassword.text!!.length >= 8 || ssidPassword.text!!.isEmpty()
                ) && ( // check ssid name
                ssidName.text!!.isNotEmpty()
                ) && ( // check serial no
                serialNo.text!!.length >= 6
                ) && ( // check device password
                devicePassword.text!!.length >= 6
                )
            ) {
                // Texts are passed untrimmed, so spaces count toward the length checks.
                callbacks?.submit(
                    ssidName.text.toString(),
                    ssidPassword.text.toString(),
                    serialNo.text.toString(),
                    devicePassword.text.toString()
                )
                return@setOnClickListener
            }
            // The when tests the rules in the same order as the check above, so only the first
            // failure is reported: a 5-character Wi-Fi password with a 3-character serial shows
            // reason1, not reason3.
            Toast.makeText(
                context,
                when {
                    // Length 0 is allowed, so only 1 to 7 characters fail this rule.
                    ssidPassword.text!!.length in 1..7 -> {
                        getString( R.string.fragment_configure_ipenergizer_reason1 )
                    }
                    0 == ssidName.text!!.length -> {
                        getString( R.string.fragment_configure_ipenergizer_reason2 )
                    }
                    6 > serialNo.text!!.length -> {
                        getString( R.string.fragment_configure_ipenergizer_reason3 )
                    }
                    6 > devicePassword.text!!.length -> {
                        getString( R.string.fragment_configure_ipenergizer_reason4 )
                    }
                    else -> {
                        getString( R.string.fragment_configure_ipenergizer_reason0 )
                    }
                },
                Toast.LENGTH_LONG
            ).show()
        }
        return view
    }
    
    override fun onDetach() {
        super.onDetach()
        
        // After detach a late click finds callbacks null, and the safe call skips submit.
        callbacks = null
        host = null
    }
    
    override fun onItemSelected( parent: AdapterView<*>, view: View?, position: Int, id: Long ) {
        try {
            ( ssidSpinner?.getItemAtPosition( position ) as ScanResult? )?.SSID?.let {
                ssidNameEdit?.setText( it )
            }
        } catch ( illegalArgumentException: IllegalArgumentException ) {
            // The exception is logged and the name field is left unchanged.
            Log.e( "FragConfigureIPE", "Kotlin fail, something NotNull was indeed null..", illegalArgumentException )
        }
    }
    
    override fun onNothingSelected( parent: AdapterView<*>) {
        // Nothing to do here
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    interface ConfigureCallbacks {
        fun submit( ssidName: String, ssidPassword: String, serialNo: String, devicePassword: String )
    }
    
    companion object {
        val screen = FragmentTag.FRAGMENT_CONFIGURE_IP_ENERGIZER
        
        fun newInstance(): ConfigureIpEnergizerFragment {
            return ConfigureIpEnergizerFragment()
        }
    }

}
