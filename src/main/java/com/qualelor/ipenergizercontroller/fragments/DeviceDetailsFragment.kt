package com.qualelor.ipenergizercontroller.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.qualelor.ipenergizercontroller.EnergiserManager
import com.qualelor.ipenergizercontroller.EnergiserServiceController
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.EnergiserValues.DeviceType
import com.qualelor.ipenergizercontroller.kencove.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Shows one energiser's readings and controls. It listens to the MQTT client, the site model and
 * the shown device only between onStart and onStop, and reaches the activity only through host and
 * refreshListener, which are set in onAttach.
 */
class DeviceDetailsFragment : Fragment(), EnergiserValues.EnergiserListener, EnergiserServiceController.ActiveListener, EnergiserManager.EnergiserListener {

    private var in1Label: AppCompatTextView? = null
    private var in1Value: AppCompatTextView? = null
    private var in2Label: AppCompatTextView? = null
    private var in2Value: AppCompatTextView? = null
    private var in3Label: AppCompatTextView? = null
    private var in3Value: AppCompatTextView? = null
    private var in4Label: AppCompatTextView? = null
    private var in4Value: AppCompatTextView? = null
    private var out1Layout: View? = null
    private var out1Value: AppCompatTextView? = null
    private var out2Layout: View? = null
    private var out2Value: AppCompatTextView? = null
    private var out3Layout: View? = null
    private var out3Value: AppCompatTextView? = null
    private var out4Layout: View? = null
    private var out4Value: AppCompatTextView? = null
    private var btnLayoutOut1: LinearLayoutCompat? = null
    private var onOut1Button: Button? = null
    private var offOut1Button: Button? = null
    private var pulseOut1Button: Button? = null
    private var btnLayoutOut2: LinearLayoutCompat? = null
    private var onOut2Button: Button? = null
    private var offOut2Button: Button? = null
    private var pulseOut2Button: Button? = null
    private var btnLayoutOut3: LinearLayoutCompat? = null
    private var onOut3Button: Button? = null
    private var offOut3Button: Button? = null
    private var pulseOut3Button: Button? = null
    private var btnLayoutOut4: LinearLayoutCompat? = null
    private var onOut4Button: Button? = null
    private var offOut4Button: Button? = null
    private var pulseOut4Button: Button? = null


    private var armButton: Button? = null
    private var disarmButton: Button? = null
    private var siteNameValue: AppCompatTextView? = null
    private var energiserModelLabel: TextView? = null
    private var energiserModelValue: AppCompatTextView? = null
    private var armedStateLabel: TextView? = null
    private var armedStateValue: AppCompatTextView? = null
    private var returnVoltageLabel: TextView? = null
    private var returnVoltageValue: AppCompatTextView? = null
    private var batteryVoltageValue: AppCompatTextView? = null
    private var ipAddressLabel: AppCompatTextView? = null
    private var ipAddressValue: AppCompatTextView? = null
    private var deviceTypeValue: AppCompatTextView? = null
    private var versionLabel: TextView? = null
    private var versionValue: TextView? = null
    private var realCurrentLabel: AppCompatTextView? = null
    private var realCurrentValue: AppCompatTextView? = null
    private var fenceCurrentLabel: AppCompatTextView? = null
    private var fenceCurrentValue: AppCompatTextView? = null
    private var joulesLabel: AppCompatTextView? = null
    private var joulesValue: AppCompatTextView? = null
    private var temperatureLabel: AppCompatTextView? = null
    private var temperatureValue: AppCompatTextView? = null
    private var signalStrengthIcon: AppCompatImageView? = null
    /**
     * Set in onAttach and cleared in onDetach, so every use goes through ?. and does nothing while
     * detached.
     */
    private var host : SiteHost? = null
    private var refreshListener: DeviceRefreshListener? = null
    /**
     * A separate instance built in onCreate from the serial number and password only. Live
     * readings come from the site model's copy, which is looked up by findEnergiser or by equality
     * with this value.
     */
    private var device : EnergiserValues? = null

    // Built on each access so that it holds the views created by onCreateView
    private val textViews : List<TextView?>
        get() = listOf(
            energiserModelLabel, energiserModelValue,
            armedStateLabel, armedStateValue,
            returnVoltageLabel, returnVoltageValue, batteryVoltageValue, ipAddressValue, deviceTypeValue, versionLabel, versionValue, realCurrentLabel, realCurrentValue,
            fenceCurrentLabel, fenceCurrentValue, joulesLabel, joulesValue, temperatureLabel, temperatureValue,in1Label, in1Value, in2Label, in2Value, in3Label, in3Value, in4Label, in4Value, out1Value, out2Value,out3Value, out4Value
        )

    companion object Factory {
        // Its toString() is the log tag for every Log call in this class.
        private val SCREEN = FragmentTag.FRAGMENT_DEVICE_DETAILS
        val screen get() = SCREEN

        // The keys "password" and "serialno" must match the ones onCreate reads back.
        fun newInstance(password: String, serialno: String) : DeviceDetailsFragment {
            val frag = DeviceDetailsFragment()
            val args = Bundle()
            args.putString("password", password)
            args.putString("serialno", serialno)
            frag.arguments = args
            return frag
        }
    }

        /**
         * Called to have the fragment instantiate its user interface view.
         * This is optional, and non-graphical fragments can return null (which
         * is the default implementation).  This will be called between
         * {@link #onCreate(android.os.Bundle)} and {@link #onActivityCreated(android.os.Bundle)}.
         *
         *
         * <p>If you return a View from here, you will later be called in
         * {@link #onDestroyView} when the view is being released.
         *
         * @param inflater           The LayoutInflater object that can be used to inflate
         * any views in the fragment,
         * @param container          If non-null, this is the parent view that the fragment's
         * UI should be attached to.  The fragment should not add the view itself,
         * but this can be used to generate the LayoutParams of the view.
         * @param savedInstanceState If non-null, this fragment is being re-constructed
         * from a previous saved state as given here.
         * @return Return the View for the fragment's UI, or null.
         */
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // Only binds views and attaches click handlers. Text and visibility are filled later
            // by populateViews in onResume.
            Log.d(SCREEN.toString(), "onCreateView")

            // Inflate the layout for this fragment
            val view = inflater.inflate(R.layout.fragment_energiser_control_2, container, false)
            siteNameValue = view.findViewById(R.id.textViewSiteName)
            signalStrengthIcon = view.findViewById(R.id.ivIPEnergiserConnectedValueSignalStrength)
            energiserModelLabel = view.findViewById(R.id.textViewEnergiserModel)
            energiserModelValue = view.findViewById(R.id.textViewEnergiserModelValue)
            versionLabel = view.findViewById(R.id.textViewVersion)
            versionValue = view.findViewById(R.id.textViewVersionValue)
            armedStateLabel = view.findViewById(R.id.textViewArmedState)
            armedStateValue = view.findViewById(R.id.textViewArmedStateValue)
            returnVoltageLabel = view.findViewById(R.id.textViewReturnVoltage)
            returnVoltageValue = view.findViewById(R.id.textViewReturnVoltageValue)
            joulesLabel = view.findViewById(R.id.textViewJoules)
            joulesValue = view.findViewById(R.id.textViewJoulesValue)
            batteryVoltageValue = view.findViewById(R.id.textViewBatteryVoltageValue)
            ipAddressLabel = view.findViewById(R.id.textViewIpAddress)
            ipAddressValue = view.findViewById(R.id.textViewIpAddressValue)
            deviceTypeValue = view.findViewById(R.id.textViewDeviceTypeValue)
            armButton = view.findViewById(R.id.buttonArm)
            disarmButton = view.findViewById(R.id.buttonDisarm)
            fenceCurrentLabel = view.findViewById(R.id.textViewFenceCurrent)
            fenceCurrentValue = view.findViewById(R.id.textViewFenceCurrentValue)
            realCurrentLabel = view.findViewById(R.id.textViewRealCurrent)
            realCurrentValue = view.findViewById(R.id.textViewRealCurrentValue)
            temperatureLabel = view.findViewById(R.id.textViewTemperature)
            temperatureValue = view.findViewById(R.id.textViewTemperatureValue)

            // GPIO
            in1Label = view.findViewById(R.id.textViewIn1)
            in1Value = view.findViewById(R.id.textViewIn1Value)
            in2Label = view.findViewById(R.id.textViewIn2)
            in2Value = view.findViewById(R.id.textViewIn2Value)
            in3Label = view.findViewById(R.id.textViewIn3)
            in3Value = view.findViewById(R.id.textViewIn3Value)
            in4Label = view.findViewById(R.id.textViewIn4)
            in4Value = view.findViewById(R.id.textViewIn4Value)

            out1Layout = view.findViewById(R.id.llOut1)
            out1Value = view.findViewById(R.id.textViewOut1Value)
            out2Layout = view.findViewById(R.id.llOut2)
            out2Value = view.findViewById(R.id.textViewOut2Value)
            out3Layout = view.findViewById(R.id.llOut3)
            out3Value = view.findViewById(R.id.textViewOut3Value)
            out4Layout = view.findViewById(R.id.llOut4)
            out4Value = view.findViewById(R.id.textViewOut4Value)

            btnLayoutOut1 = view.findViewById(R.id.llBtnOut1)
            onOut1Button = view.findViewById(R.id.btnOnOut1)
            offOut1Button = view.findViewById(R.id.btnOffOut1)
            pulseOut1Button = view.findViewById(R.id.btnActOut1)
            btnLayoutOut2 = view.findViewById(R.id.llBtnOut2)
            onOut2Button = view.findViewById(R.id.btnOnOut2)
            offOut2Button = view.findViewById(R.id.btnOffOut2)
            pulseOut2Button = view.findViewById(R.id.btnActOut2)
            btnLayoutOut3 = view.findViewById(R.id.llBtnOut3)
            onOut3Button = view.findViewById(R.id.btnOnOut3)
            offOut3Button = view.findViewById(R.id.btnOffOut3)
            pulseOut3Button = view.findViewById(R.id.btnActOut3)
            btnLayoutOut4 = view.findViewById(R.id.llBtnOut4)
            onOut4Button = view.findViewById(R.id.btnOnOut4)
            offOut4Button = view.findViewById(R.id.btnOffOut4)
            pulseOut4Button = view.findViewById(R.id.btnActOut4)

            // The arm and disarm handlers look up the device when clicked. The output handlers
            // below resolve it once, when they are built here.
            armButton?.setOnClickListener(ArmClickListener())
            disarmButton?.setOnClickListener(DisarmClickListener())
            // Output indexes 0 to 3 map to the Out1 to Out4 button rows. Each row has one handler
            // per OutputMode.
            onOut1Button?.setOnClickListener(OutputClickListener(0, EnergiserServiceController.OutputMode.On))
            offOut1Button?.setOnClickListener(OutputClickListener(0, EnergiserServiceController.OutputMode.Off))
            pulseOut1Button?.setOnClickListener(OutputClickListener(0, EnergiserServiceController.OutputMode.Pulse))
            onOut2Button?.setOnClickListener(OutputClickListener(1, EnergiserServiceController.OutputMode.On))
            offOut2Button?.setOnClickListener(OutputClickListener(1, EnergiserServiceController.OutputMode.Off))
            pulseOut2Button?.setOnClickListener(OutputClickListener(1, EnergiserServiceController.OutputMode.Pulse))
            onOut3Button?.setOnClickListener(OutputClickListener(2, EnergiserServiceController.OutputMode.On))
            offOut3Button?.setOnClickListener(OutputClickListener(2, EnergiserServiceController.OutputMode.Off))
            pulseOut3Button?.setOnClickListener(OutputClickListener(2, EnergiserServiceController.OutputMode.Pulse))
            onOut4Button?.setOnClickListener(OutputClickListener(3, EnergiserServiceController.OutputMode.On))
            offOut4Button?.setOnClickListener(OutputClickListener(3, EnergiserServiceController.OutputMode.Off))
            pulseOut4Button?.setOnClickListener(OutputClickListener(3, EnergiserServiceController.OutputMode.Pulse))

            return view
        }


        /**
         * Called when the fragment is no longer in use.  This is called
         * after {@link #onStop()} and before {@link #onDetach()}.
         */
        override fun onDestroy() {
            super.onDestroy()

            Log.d(SCREEN.toString(), "onDestroy")
        }


        /**
         * Called when the fragment is no longer attached to its activity.  This
         * is called after {@link #onDestroy()}.
         */
        override fun onDetach() {
            super.onDetach()
            // Clearing these makes later listener callbacks and clicks skip the host's MQTT client
            // and site model.
            this.host = null
            this.refreshListener = null
            Log.d(SCREEN.toString(), "onDetach")

        }


        override fun onSerialnoChanged(serialno: String) {
            // Runs on the main dispatcher so the write to device happens on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                device?.setSerialno(serialno)
            }
        }


        /**
         * Called when the fragment is visible to the user and actively running.
         * This is generally tied to {@link Activity#onResume() Activity.onResume}
         * of the containing Activity's lifecycle.
         */
        override fun onResume() {
            super.onResume()
            Log.d(SCREEN.toString(), "onResume")
            // The whole screen is rebuilt from the site model each time the fragment resumes.
            populateViews()
        }


        /**
         * Matches by EnergiserValues equality against the instance built in onCreate. Returns null
         * while no host is attached or the site has no matching device.
         */
        private fun findCurrentDevice() : EnergiserValues? {
            return host?.siteModel?.getEnergisers()?.firstOrNull { it == this.device }
        }

        /**
         * The version and IP rows are only ever hidden here, never shown. onFirmwareChanged and
         * onHostnameChanged make them visible again. A null device falls through to the else
         * branch, which hides every type-specific row.
         */
        private fun updateControlVisibility(device: EnergiserValues?) {

            if(device?.getFirmwareVersion() == null) {
                versionLabel?.visibility = View.GONE
                versionValue?.visibility = View.GONE
            }
            if(device?.getHostname() == null) {
                ipAddressValue?.visibility = View.GONE
                ipAddressLabel?.visibility = View.GONE
            }

            when (device?.getDeviceType()) {
                DeviceType.GPIO -> {
                    energiserModelLabel?.visibility = View.GONE
                    energiserModelValue?.visibility = View.GONE
                    armedStateLabel?.visibility = View.GONE
                    armedStateValue?.visibility = View.GONE
                    returnVoltageLabel?.visibility = View.GONE
                    returnVoltageValue?.visibility = View.GONE
                    joulesLabel?.visibility = View.GONE
                    joulesValue?.visibility = View.GONE
                    fenceCurrentLabel?.visibility = View.GONE
                    fenceCurrentValue?.visibility = View.GONE
                    realCurrentLabel?.visibility = View.GONE
                    realCurrentValue?.visibility = View.GONE
                    armedStateValue?.visibility =View.GONE
                    armButton?.visibility = View.GONE
                    disarmButton?.visibility = View.GONE
                    temperatureLabel?.visibility= View.VISIBLE
                    temperatureValue?.visibility = View.VISIBLE

                    //GPIO
                    in1Label?.visibility = if(device.isInputGenerating(0)) View.VISIBLE else View.GONE
                    in1Value?.visibility = if(device.isInputGenerating(0)) View.VISIBLE else View.GONE
                    in2Label?.visibility = if(device.isInputGenerating(1)) View.VISIBLE else View.GONE
                    in2Value?.visibility = if(device.isInputGenerating(1)) View.VISIBLE else View.GONE
                    in3Label?.visibility = if(device.isInputGenerating(2)) View.VISIBLE else View.GONE
                    in3Value?.visibility = if(device.isInputGenerating(2)) View.VISIBLE else View.GONE
                    in4Label?.visibility = if(device.isInputGenerating(3)) View.VISIBLE else View.GONE
                    in4Value?.visibility = if(device.isInputGenerating(3)) View.VISIBLE else View.GONE

                    // Output row N is shown only when isOutputEnabled(N) holds. If isOutputPulsed(N)
                    // also holds, the on/off group is hidden and only the pulse button is shown;
                    // otherwise the reverse.
                    if(device.isOutputEnabled(0)){
                        out1Layout?.visibility = View.VISIBLE
                        if(device.isOutputPulsed(0)){
                            btnLayoutOut1?.visibility = View.GONE
                            pulseOut1Button?.visibility = View.VISIBLE
                        } else {
                            btnLayoutOut1?.visibility = View.VISIBLE
                            pulseOut1Button?.visibility = View.GONE
                        }
                    } else {
                        out1Layout?.visibility = View.GONE
                    }

                    if(device.isOutputEnabled(1)){
                        out2Layout?.visibility = View.VISIBLE
                        if(device.isOutputPulsed(1)){
                            btnLayoutOut2?.visibility = View.GONE
                            pulseOut2Button?.visibility = View.VISIBLE
                        } else {
                            btnLayoutOut2?.visibility = View.VISIBLE
                            pulseOut2Button?.visibility = View.GONE
                        }
                    } else {
                        out2Layout?.visibility = View.GONE
                    }

                    if(device.isOutputEnabled(2)){
                        out3Layout?.visibility = View.VISIBLE
                        if(device.isOutputPulsed(2)){
                            btnLayoutOut3?.visibility = View.GONE
                            pulseOut3Button?.visibility = View.VISIBLE
                        } else {
                            btnLayoutOut3?.visibility = View.VISIBLE
                            pulseOut3Button?.visibility = View.GONE
                        }
                    } else {
                        out3Layout?.visibility = View.GONE
                    }

                    if(device.isOutputEnabled(3)){
                        out4Layout?.visibility = View.VISIBLE
                        if(device.isOutputPulsed(3)){
                            btnLayoutOut4?.visibility = View.GONE
                            pulseOut4Button?.visibility = View.VISIBLE
                        } else {
                            btnLayoutOut4?.visibility = View.VISIBLE
                            pulseOut4Button?.visibility = View.GONE
                        }
                    } else {
                        out4Layout?.visibility = View.GONE
                    }
                }
                DeviceType.IP_MONITOR -> {
                    energiserModelLabel?.visibility = View.VISIBLE
                    energiserModelValue?.visibility = View.VISIBLE
                    armedStateLabel?.visibility = View.VISIBLE
                    armedStateValue?.visibility = View.VISIBLE
                    returnVoltageLabel?.visibility = View.VISIBLE
                    returnVoltageValue?.visibility = View.VISIBLE
                    // The same label is reused for both monitor and energizer, so its text is
                    // reset on every pass to match the type.
                    joulesLabel?.text = getString(R.string.fence_joules)
                    joulesLabel?.visibility = View.VISIBLE
                    joulesValue?.visibility = View.VISIBLE
                    fenceCurrentLabel?.visibility =View.VISIBLE
                    fenceCurrentValue?.visibility =View.VISIBLE
                    // The real-current row appears only while the device reports isDfdState.
                    realCurrentLabel?.visibility =if(device.isDfdState()) View.VISIBLE else View.GONE
                    realCurrentValue?.visibility =if(device.isDfdState()) View.VISIBLE else View.GONE
                    temperatureLabel?.visibility= View.VISIBLE
                    temperatureValue?.visibility = View.VISIBLE

                    //GPIO
                    in1Label?.visibility = View.GONE
                    in1Value?.visibility = View.GONE
                    in2Label?.visibility = View.GONE
                    in2Value?.visibility = View.GONE
                    in3Label?.visibility = View.GONE
                    in3Value?.visibility = View.GONE
                    in4Label?.visibility = View.GONE
                    in4Value?.visibility = View.GONE
                    out1Layout?.visibility = View.GONE
                    out2Layout?.visibility = View.GONE
                    out3Layout?.visibility = View.GONE
                    out4Layout?.visibility = View.GONE

                    // An IPM3 model hides both arm and disarm buttons. Any other monitor model
                    // shows them.
                    armButton?.visibility = if(device.getConvertedModel() == "IPM3") View.GONE else View.VISIBLE
                    disarmButton?.visibility = if(device.getConvertedModel() == "IPM3") View.GONE else View.VISIBLE
                }
                DeviceType.IP_ENERGIZER -> {
                    energiserModelLabel?.visibility = View.VISIBLE
                    energiserModelValue?.visibility = View.VISIBLE
                    armedStateLabel?.visibility = View.VISIBLE
                    armedStateValue?.visibility = View.VISIBLE
                    returnVoltageLabel?.visibility = View.VISIBLE
                    returnVoltageValue?.visibility = View.VISIBLE
                    joulesLabel?.text = getString(R.string.tv_joules)
                    joulesLabel?.visibility = View.VISIBLE
                    joulesValue?.visibility = View.VISIBLE
                    armButton?.visibility = View.VISIBLE
                    disarmButton?.visibility = View.VISIBLE

                    fenceCurrentLabel?.visibility = View.GONE
                    fenceCurrentValue?.visibility = View.GONE
                    realCurrentLabel?.visibility = View.GONE
                    realCurrentValue?.visibility = View.GONE
                    temperatureLabel?.visibility= View.GONE
                    temperatureValue?.visibility = View.GONE

                    //GPIO
                    in1Label?.visibility = View.GONE
                    in1Value?.visibility = View.GONE
                    in2Label?.visibility = View.GONE
                    in2Value?.visibility = View.GONE
                    in3Label?.visibility = View.GONE
                    in3Value?.visibility = View.GONE
                    in4Label?.visibility = View.GONE
                    in4Value?.visibility = View.GONE
                    out1Layout?.visibility = View.GONE
                    out2Layout?.visibility = View.GONE
                    out3Layout?.visibility = View.GONE
                    out4Layout?.visibility = View.GONE
                }
                else -> {

                    joulesValue?.visibility = View.GONE
                    joulesLabel?.visibility = View.GONE
                    fenceCurrentValue?.visibility = View.GONE
                    fenceCurrentLabel?.visibility = View.GONE
                    realCurrentLabel?.visibility = View.GONE
                    realCurrentValue?.visibility = View.GONE
                    temperatureLabel?.visibility= View.GONE
                    temperatureValue?.visibility = View.GONE
                    armButton?.visibility = View.GONE
                    disarmButton?.visibility = View.GONE

                    energiserModelLabel?.visibility = View.GONE
                    energiserModelValue?.visibility = View.GONE
                    armedStateLabel?.visibility = View.GONE
                    armedStateValue?.visibility = View.GONE

                    //GPIO
                    in1Label?.visibility = View.GONE
                    in1Value?.visibility = View.GONE
                    in2Label?.visibility = View.GONE
                    in2Value?.visibility = View.GONE
                    in3Label?.visibility = View.GONE
                    in3Value?.visibility = View.GONE
                    in4Label?.visibility = View.GONE
                    in4Value?.visibility = View.GONE
                    out1Layout?.visibility = View.GONE
                    out2Layout?.visibility = View.GONE
                    out3Layout?.visibility = View.GONE
                    out4Layout?.visibility = View.GONE
                }
            }
        }


        /**
         * The colours are read through requireContext() before the coroutine starts. That call
         * throws IllegalStateException if the fragment is not attached, so callers must only run
         * this while it is attached.
         */
        private fun updateConnectedState(device: EnergiserValues?) {

            val defaultColor = ContextCompat.getColor(requireContext(),R.color.accent)
            val disconnectedColor = ContextCompat.getColor(requireContext(),R.color.secondary_text)
            val disconnectedTitleColor = ContextCompat.getColor(requireContext(),R.color.error)

            var color = defaultColor

            // Dispatchers.Main posts this block, so it runs after the caller returns. Any
            // site-name text or colour it sets replaces what the caller set synchronously.
            GlobalScope.launch(Dispatchers.Main) {
                val context: FragmentActivity? = activity

                // A device counts as connected only when isCanSeeIPEnergiser is exactly true. A
                // null device takes the disconnected branch.
                if(device?.isCanSeeIPEnergiser() == true){
                    if (context != null) {
                        updateSignalIcon(device.getSignalStrength())

                        color = defaultColor
                        siteNameValue?.setTextColor(color)
                        siteNameValue?.text = device.getSiteName()
                    }

                } else {
                    if (context != null) {
                        signalStrengthIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_signal_wifi_off_default_state_24dp)
                        color = disconnectedColor

                        siteNameValue?.setTextColor(disconnectedTitleColor)
                        siteNameValue?.text = device?.getSiteName() + " - " + getString(R.string.disconnected)
                    }
                }

                // This recolours every value and label in textViews. It must run before the
                // armed-state check below, or it would overwrite the warning colour.
                for(item in textViews) {
                    item?.setTextColor(color)
                }

                // A mismatch between the armed state and its expected value is flagged by drawing
                // only the armed-state value in the warning colour.
                if(device?.isArmStateMismatch() == true) {
                    val context: FragmentActivity? = activity
                    if (context != null) {
                        armedStateValue?.setTextColor(ContextCompat.getColor(context,R.color.warning))
                    }

                } else {
                    armedStateValue?.setTextColor(color)
                }
            }
        }

        /**
         * Only strengths 1 to 4 change the icon. Null, 0 or any other value leaves the current
         * icon as it is.
         */
        private fun updateSignalIcon(ss: Int?) {
            val context: FragmentActivity? = activity
            if (context != null) {
                when(ss) {
                    1 -> {
                        signalStrengthIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_signal_wifi_1_bar_default_state_24dp)

                    }
                    2 -> {
                        signalStrengthIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_signal_wifi_2_bar_default_state_24dp)

                    }
                    3 -> {
                        signalStrengthIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_signal_wifi_3_bar_default_state_24dp)

                    }
                    4 -> {
                        signalStrengthIcon?.background = ContextCompat.getDrawable(context, R.drawable.ic_signal_wifi_4_bar_default_state_24dp)
                    }
                }
            }
        }

    /**
     * Called when a fragment is first attached to its activity.
     * {@link #onCreate(android.os.Bundle)} will be called after this.
     *
     * @param context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The activity must implement both SiteHost and DeviceRefreshListener. Attaching to
        // anything else throws at once instead of failing later at a null host.
        if (context !is SiteHost || context !is DeviceRefreshListener) {
            throw RuntimeException("$context must implement SiteHost and DeviceRefreshListener")
        }
        this.host = context
        this.refreshListener = context
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}, but is not called if the fragment
     * instance is retained across Activity re-creation (see {@link #setRetainInstance(boolean)}).
     *
     *
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     *
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The defaults are used when the key is absent from the arguments, e.g. when the
            // fragment is created without newInstance.
            val password = it.getString("password", "defaultPassword")
            if(password != null) {
                val serialno = it.getString("serialno", "123456")
                if(serialno != null) {
                    val device = EnergiserValues()
                    device.setCredentials(serialno, password)
                    this.device = device
                }
            }
        }
    }

    /**
     * Called when the view previously created by onCreateView has been
     * detached from the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    override fun onStart() {
        super.onStart()

        // Registration here pairs with removal in onStop. If the site model has no matching device
        // yet, no device listener is added.
        host?.serviceController?.addListener(this)
        // The controller only reports changes, so the current state is applied here.
        onActiveChanged(host?.serviceController?.active == true)
        host?.siteModel?.addListener(this)
        findCurrentDevice()?.addEnergiserListener(this)
        Log.d(SCREEN.toString(), "onStart")
    }

    /**
     * Called when the Fragment is no longer started.  This is generally
     * tied to {@link Activity#onStop() Activity.onStop} of the containing
     * Activity's lifecycle.
     */
    override fun onStop() {
        super.onStop()

        // Removes the same three listeners added in onStart, so callbacks stop while the fragment
        // is not started.
        host?.siteModel?.removeListener(this)
        host?.serviceController?.removeListener(this)
        findCurrentDevice()?.removeEnergiserListener(this)
        Log.d(SCREEN.toString(), "onStop")
    }


    interface DeviceRefreshListener {
        fun refresh()
    }

    private inner class ArmClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // The device is looked up in the site model at click time, so the latest copy is used.
            val currentDevice = host?.siteModel?.findEnergiser(device)
            this@DeviceDetailsFragment.host?.serviceController?.sendArm(currentDevice)
        }
    }

    private inner class DisarmClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val currentDevice = host?.siteModel?.findEnergiser(device)
            this@DeviceDetailsFragment.host?.serviceController?.sendDisarm(currentDevice)
        }
    }

    /**
     * The device is resolved once, in init, from the host available when onCreateView runs. Every
     * later click sends to that same reference.
     */
    inner class OutputClickListener (private val outputIndex: Int, private val cmd: EnergiserServiceController.OutputMode) : View.OnClickListener {
        private var device : EnergiserValues? = null
        init {
            device = this@DeviceDetailsFragment.host?.siteModel?.findEnergiser(this@DeviceDetailsFragment.device)
        }

        override fun onClick(view: View) {
            this@DeviceDetailsFragment.host?.serviceController?.sendOutputCommand(device, outputIndex, cmd)
        }
    }


    /**
     * Fills every value from the site model's current copy, then sets visibility last, so rows are
     * shown or hidden for that same device.
     */
    private fun populateViews() {
        val currentDevice = host?.siteModel?.findEnergiser(device)
        updateConnectedState(currentDevice)
        // The default site-name preference value is replaced by a prompt to enter a name. Any
        // other name is shown unchanged.
        this.siteNameValue?.text = currentDevice?.getSiteName()?.let { if(it == getString(R.string.pref_site_name_def_value)) getString(R.string.FragmentEnergiserControlEnterSiteName) else it }
        this.armedStateValue?.text = currentDevice?.armedStatusText(context)

        this.energiserModelValue?.text = currentDevice?.getConvertedModel()
        // Units are appended here and in onFenceVoltageChanged. The two must stay in step, and the
        // same applies to the "A" suffix on the current rows.
        this.returnVoltageValue?.text = currentDevice?.let { it.fenceVoltageText(context) + "kV" }
        this.joulesValue?.text = currentDevice?.joulesText(context)
        this.batteryVoltageValue?.text = currentDevice?.supplyVoltageText(context)

        this.deviceTypeValue?.text = currentDevice?.deviceTypeName(context)

        // Version and hostname text are only written when present. Their rows are hidden by
        // updateControlVisibility when absent.
        currentDevice?.getFirmwareVersion()?.let { this.versionValue?.text = it }
        currentDevice?.getHostname()?.let { this.ipAddressValue?.text = it }
        this.fenceCurrentValue?.text = currentDevice?.let { it.ampsText(context) + "A" }
        this.realCurrentValue?.text = currentDevice?.let { it.realText(context) + "A" }

        //GPIO
        this.temperatureValue?.text = currentDevice?.temperatureText(context)

        //GPIO In
        this.in1Value?.text = currentDevice?.getInputDisplay(0)
        this.in2Value?.text = currentDevice?.getInputDisplay(1)
        this.in3Value?.text = currentDevice?.getInputDisplay(2)
        this.in4Value?.text = currentDevice?.getInputDisplay(3)

        //GPIO Out
        this.out1Value?.text = currentDevice?.getOutputDisplay(0)
        this.out2Value?.text = currentDevice?.getOutputDisplay(1)
        this.out3Value?.text = currentDevice?.getOutputDisplay(2)
        this.out4Value?.text = currentDevice?.getOutputDisplay(3)

        // Runs after all text is set. It is the only place the GPIO rows and type-specific
        // controls get their visibility on resume.
        updateControlVisibility(currentDevice)

    }






    /**
     * Called when an energiser's software version changes
     *
     * @param ev The energiser that has changed
     */
    override fun onFirmwareChanged(ev: EnergiserValues) {


        // updateControlVisibility never re-shows the version row, so this is where it becomes
        // visible once a firmware version arrives.
        if(ev.getFirmwareVersion() != null) {
            versionLabel?.visibility = View.VISIBLE
            versionValue?.visibility = View.VISIBLE
            versionValue?.text = ev.getFirmwareVersion()
        } else {
            versionLabel?.visibility = View.GONE
            versionValue?.visibility = View.GONE
        }
    }

    /**
     * Called when an energiser's armed state changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onArmedStateChanged(energiserValues: EnergiserValues) {
        // The text is set before updateConnectedState, which then recolours the armed-state value
        // for a mismatch.
        GlobalScope.launch(Dispatchers.Main) {
            armedStateValue?.text = energiserValues.armedStatusText(context)
            updateConnectedState(energiserValues)
        }
    }

    override fun onDeviceTypeChanged(energiserValues: EnergiserValues) {
        // A change of device type can change which rows exist, so visibility is recomputed along
        // with the type name.
        GlobalScope.launch(Dispatchers.Main) {
            deviceTypeValue?.text = energiserValues.deviceTypeName(context)
            updateControlVisibility(energiserValues)
        }
    }

    /**
     * Called when an energiser's model changes
     *
     * @param ev The energiser that has changed
     */
    override fun onModelChanged(ev: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            energiserModelValue?.text = ev.getConvertedModel()
        }
    }

    /**
     * Called when an energiser's site name changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onSiteNameChanged(energiserValues: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            siteNameValue?.text = energiserValues.getSiteName()
        }
    }

    /**
     * Called when an energiser's temperature value changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onTemperatureChanged(energiserValues: EnergiserValues) {
        GlobalScope.launch(Dispatchers.Main) {
            temperatureValue?.text = energiserValues.temperatureText(context)
        }
    }

    /**
     * Called when an energiser's amps value changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onAmpsChanged(energiserValues: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            fenceCurrentValue?.text = energiserValues.ampsText(context) + "A"
        }
    }

    /**
     * Called when an energiser's signal strength changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onSignalStrengthChanged(energiserValues: EnergiserValues) {

        // Signal strength is drawn by updateConnectedState, which also sets the connected colours
        // and site name.
        GlobalScope.launch(Dispatchers.Main) {
            updateConnectedState(energiserValues)
        }
    }

    /**
     * Called when an energiser is removed from the site
     */
    override fun onRemoved(energiserValues: EnergiserValues) {

        // Only the removal of the device shown here triggers a refresh. Removal of other devices
        // on the site is ignored.
        if(this.device == energiserValues) {
            this.refreshListener?.refresh()
        }
    }

    /**
     * Called when an energiser's joules value changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onJoulesChanged(energiserValues: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            joulesValue?.text = energiserValues.joulesText(context)
        }
    }

    /**
     * Called when an energiser's hostname value changes
     *
     * @param hostname The new hostname
     */
    override fun onHostnameChanged(hostname: String?) {

        GlobalScope.launch(Dispatchers.Main) {
            // A null hostname hides the IP row, and a non-null one shows it with the new text.
            // updateControlVisibility only ever hides this row.
            if(hostname != null) {
                ipAddressLabel?.visibility = View.VISIBLE
                ipAddressValue?.visibility = View.VISIBLE
                ipAddressValue?.text = hostname
            } else {
                ipAddressLabel?.visibility = View.GONE
                ipAddressValue?.visibility = View.GONE
            }
        }
    }

    /**
     * Called when an energiser's fence voltage value changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onFenceVoltageChanged(energiserValues: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            returnVoltageValue?.text = energiserValues.fenceVoltageText(context) + "kV"
        }
    }

    /**
     * Called when an energiser's supply voltage value changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onSupplyVoltageChanged(energiserValues: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            batteryVoltageValue?.text = energiserValues.supplyVoltageText(context)
        }
    }

    /**
     * Called when an energiser's real current value changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onRealChanged(energiserValues: EnergiserValues) {

        GlobalScope.launch(Dispatchers.Main) {
            realCurrentValue?.text = energiserValues.realText(context) + "A"
        }
    }

    /**
     * Called when a new energiser is found
     *
     * @param energiserValues The energiser that has been found
     */
    override fun onAdded(energiserValues: EnergiserValues) {
        // Do nothing
    }

    /**
     * Called when an energiser's connection status changes
     *
     * @param energiserValues The energiser that has changed its connection status
     */
    override fun onCanSeeChanged(energiserValues: EnergiserValues) {

        // No main-dispatcher switch is needed before this call, because updateConnectedState posts
        // its view work to the main dispatcher itself.
        updateConnectedState(energiserValues)
    }

    /**
     * Called when an energiser changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onChanged(energiserValues: EnergiserValues) {
        // Do nothing
    }

    /**
     * Called when an error has occurred
     *
     * @param error The text describing the error
     */
    override fun onErrorChanged(error: String) {
        // Do nothing
    }

    /**
     * Called when the connection state of the service controller changes;
     * the arm and disarm buttons are only enabled while connected.
     *
     * @param state Whether the connection is active
     */
    override fun onActiveChanged(state: Boolean) {

        GlobalScope.launch(Dispatchers.Main) {
            // Arm and disarm are enabled only while the service controller reports an active
            // connection. The output buttons are not affected.
            if(state) {
                armButton?.isEnabled = true
                disarmButton?.isEnabled = true
            } else {
                armButton?.isEnabled = false
                disarmButton?.isEnabled = false
            }
        }
    }

    /**
     * Called when an energiser's topic to publish on changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onPublishTopicChanged(energiserValues: EnergiserValues) {

        // Do nothing
    }

    /**
     * Called when an energiser's password changes
     *
     * @param passCode The password to use to command the energiser
     */
    override fun onPasswordChanged(passCode: String) {

        GlobalScope.launch(Dispatchers.Main) {
            // Updates the local instance, which supplies the device passed to findEnergiser and
            // the lookups that follow.
            device?.setPassword(passCode)
        }
    }

    /**
     * Called when an energiser's subscribe topic changes
     *
     * @param energiserValues The energiser that has changed
     */
    override fun onSubscribeTopicChanged(energiserValues: EnergiserValues) {

        // Do nothing
    }

    override fun onAppArmedStateChanged(energiserValues: EnergiserValues) {
        // The display is refreshed only once the app's armed state equals the state the device
        // reports. Until then the previous colouring stays.
        if(energiserValues.getAppArmedState() == energiserValues.getArmedState()) {
            updateConnectedState(energiserValues)
        }
    }

    /**
     * Called when an energiser's GPIO state changes
     *
     * @param ev The energiser that has changed
     */
    override fun onGpioChanged(ev: EnergiserValues) {
        // Mirrors the GPIO part of populateViews for the changed device, then recomputes which
        // input and output rows are shown.
        this.in1Value?.text = ev.getInputDisplay(0)
        this.in2Value?.text = ev.getInputDisplay(1)
        this.in3Value?.text = ev.getInputDisplay(2)
        this.in4Value?.text = ev.getInputDisplay(3)

        this.out1Value?.text = ev.getOutputDisplay(0)
        this.out2Value?.text = ev.getOutputDisplay(1)
        this.out3Value?.text = ev.getOutputDisplay(2)
        this.out4Value?.text = ev.getOutputDisplay(3)

        updateControlVisibility(ev)
    }
}
