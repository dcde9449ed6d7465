/*
 * Lets the user edit one stored energiser device in an alert dialog: site name, alarm thresholds,
 * over-current and DFD options, and the GPIO input and output rows. The host creates it through
 * create(), which hands the device to the parent dialog's ev property, and device delegates to
 * that property. onCreateDialog then replaces device with the record found by the serial number
 * and password saved in onSaveInstanceState, or with a new EnergiserValues built from the given
 * one. Views are bound, setupViews fills them and attaches listeners that write each change
 * straight into device, and updateVisibility shows only the widgets that fit the device type and
 * current choices. Pressing OK checks the device's prerequisites and hands it to the host
 * activity's EditSiteCallbacks, which onAttach requires.
 */
package com.qualelor.ipenergizercontroller.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.kencove.R

/**
 * Configure selected device.
 */

class EditSiteFragment : AddSiteDialogFragment() {
    /**
     * Set by the cast in onAttach and null until then; while it is null the OK button passes
     * nothing on.
     */
    private var editCallbacks: EditSiteCallbacks? = null
    /**
     * Reads and writes go to the parent dialog's ev property, so this fragment and its parent work
     * on the same EnergiserValues reference.
     */
    private var device: EnergiserValues by this::ev

    /**
     * Required interface for hosting activities
     */
    interface EditSiteCallbacks {
        /**
         * Receives the edited device when OK is pressed and checkPreRequisites reports that its
         * prerequisites are met.
         */
        fun onSiteSaved(energiserValues: EnergiserValues)
    }

    companion object {
        /**
         * Create EditSiteFragment for device
         */
        fun create(energiserValues: EnergiserValues): EditSiteFragment {
            val fragment = EditSiteFragment()
            // Must be set before the dialog is created, because onCreateDialog builds its working
            // device from this value when there is no saved state.
            fragment.device = energiserValues
            return fragment
        }
    }

    /**
     * Stores the chosen pref_input_threshold_values entry for row index through setInputUpper,
     * then refreshes visibility.
     */
    inner class UpperThresholdListener(private val index: Int): AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // position indexes the values array in step with the entries adapter, so position 2
            // stores the third threshold value; updateVisibility runs after every change.
            device.setInputUpper(index, resources.getIntArray(R.array.pref_input_threshold_values)[position])
            updateVisibility()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            // -1 records that no upper threshold is chosen for this row.
            device.setInputUpper(index, -1)
            updateVisibility()
        }
    }

    /**
     * Uses the same pref_input_threshold_values array as the upper spinner, storing through
     * setInputLower for row index.
     */
    inner class LowerThresholdListener(private val index: Int): AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            device.setInputLower(index, resources.getIntArray(R.array.pref_input_threshold_values)[position])
            updateVisibility()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            device.setInputLower(index, -1)
            updateVisibility()
        }
    }

    /**
     * Bound in onCreateDialog before setupViews or updateVisibility reads them; reading any of
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var etESSiteName: EditText
    lateinit var tvSerialNo: TextView
    lateinit var tvDeviceType: TextView

    lateinit var tvVoltageThresh: TextView
    lateinit var spnVoltageThresh: Spinner

    lateinit var tvCurrentThresh: TextView
    lateinit var spnCurrentThresh: Spinner
    lateinit var cbDFD: CheckBox

    //
    // GPIO row views
    //
    lateinit var gpioViews: List<InputRowViews>

    /**
     * Find index of current value in list of possible values
     */
    private fun findThresholdIndex(valueArray: Int, value: Int): Int {
        // Looks the value up in the integer array resource valueArray; a value not in the array
        // falls back to index 0, so the spinner shows the first entry rather than none.
        resources.getIntArray(valueArray).run {
            val i = this.indexOf(value)
            return if (i < 0) 0 else i
        }
    }

    /**
     * Setup views when fragment starts and hide/show if relevant
     */
    private fun setupViews(view: View) {
        etESSiteName.setText(device.getSiteName())
        // Writes on every keystroke, so device always holds the current text, including an empty
        // name.
        etESSiteName.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.run { device.setSiteName(s.toString()) }
            }
        })
        tvSerialNo.text = device.getSerialno()
        tvDeviceType.text = device.deviceTypeName(context)
        // A null device type becomes UNKNOWN, which matches none of the branches below, so no
        // type-specific spinners or rows are set up.
        val type = device.getDeviceType() ?: EnergiserValues.DeviceType.UNKNOWN
        // setup spinners
        val context = context ?: return
        //
        // Setup threshold value and spinner objects, IP-Energizer, IP-Monitor
        //
        if (type == EnergiserValues.DeviceType.IP_ENERGIZER || type == EnergiserValues.DeviceType.IP_MONITOR) {
            // The voltage threshold spinner serves both IP_ENERGIZER and IP_MONITOR; its entries
            // array and pref_alarm_threshold_values are read by the same position.
            val adapter = ArrayAdapter.createFromResource(context, R.array.pref_alarm_threshold_entries, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spnVoltageThresh.adapter = adapter
            // The stored threshold is selected before the listener is attached.
            spnVoltageThresh.setSelection(findThresholdIndex(R.array.pref_alarm_threshold_values, device.getAlarmThreshold()))
            spnVoltageThresh.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                    // -1 records that no alarm threshold is chosen.
                    device.setAlarmThreshold(-1)
                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    device.setAlarmThreshold(resources.getIntArray(R.array.pref_alarm_threshold_values)[position])
                }
            }
        }
        //
        // Setup alarm value and spinner object, IP-Monitor
        //
        if (type == EnergiserValues.DeviceType.IP_MONITOR) {
            val adapter = ArrayAdapter.createFromResource(context, R.array.pref_alarm_overcurrent_entries, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spnCurrentThresh.adapter = adapter
            // Unlike the voltage spinner, this listener also calls updateVisibility, because the
            // DFD check box is shown only while the over-current threshold is not -1.
            spnCurrentThresh.setSelection(findThresholdIndex(R.array.pref_alarm_overcurrent_values, device.getAlarmOverCurrentThreshold()))
            spnCurrentThresh.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                    device.setAlarmOverCurrentThreshold(-1)
                    updateVisibility()
                }
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    device.setAlarmOverCurrentThreshold(resources.getIntArray(R.array.pref_alarm_overcurrent_values)[position])
                    updateVisibility()
                }
            }
            // Made visible here, but updateVisibility runs after setupViews and decides the final
            // state.
            cbDFD.visibility = View.VISIBLE
            cbDFD.isChecked = device.isDfdState()
            cbDFD.setOnCheckedChangeListener { _, isChecked ->
                device.setDfdState(isChecked)
                updateVisibility()
            }
        }
        //
        // Setup GPIO views
        //
        if (type == EnergiserValues.DeviceType.GPIO) {
            // get values
            val thresholdValues = resources.getIntArray(R.array.pref_input_threshold_values)
            // setup spinner adapter
            val thresholdAdapter = ArrayAdapter.createFromResource(context, R.array.pref_input_threshold_entries, android.R.layout.simple_spinner_item)
            // One adapter and one values array serve the upper and lower spinners of every row, so
            // all rows offer the same threshold choices.
            thresholdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // iterate over each row
            gpioViews.forEachIndexed { index, rowViews ->
                // assign label and enabled check box
                rowViews.inputNameView.text = getString(R.string.input) + " ${(index + 1)}"
                // inputEnabledBox is bound to the generating flag, while inputNotificationBox
                // below is bound to isInputEnabled.
                rowViews.inputEnabledBox.isChecked = device.isInputGenerating(index)
                rowViews.inputEnabledBox.setOnCheckedChangeListener { _, isChecked ->
                    device.setInputGenerates(index, isChecked)
                    updateVisibility()
                }
                // notification
                rowViews.inputNotificationBox.isChecked = device.isInputEnabled(index)
                rowViews.inputNotificationBox.setOnCheckedChangeListener { _, isChecked ->
                    device.setInputEnabled(index, isChecked)
                    updateVisibility()
                }
                rowViews.upperSpinner.adapter = thresholdAdapter
                rowViews.upperSpinner.onItemSelectedListener = UpperThresholdListener(index)
                // Each listener holds its row index, so a spinner only writes to its own row; the
                // selection is the position of the stored upper threshold in the values array.
                rowViews.upperSpinner.setSelection(thresholdValues.indexOfFirst { it == device.getInputUpper(index) })
                rowViews.lowerSpinner.adapter = thresholdAdapter
                rowViews.lowerSpinner.onItemSelectedListener = LowerThresholdListener(index)
                rowViews.lowerSpinner.setSelection(thresholdValues.indexOfFirst { it == device.getInputLower(index) })
                // output
                rowViews.outputNameView.text = getString(R.string.output) + " ${(index + 1)}"
                // Output changes only update device; no visibility depends on them, so
                // updateVisibility is not called.
                rowViews.outputEnabledBox.isChecked = device.isOutputEnabled(index)
                rowViews.outputEnabledBox.setOnCheckedChangeListener { _, isChecked ->
                    device.setOutputEnabled(index, isChecked)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // make sure calling activity implements interface
        try {
            // The cast fails as soon as the fragment attaches rather than when OK is pressed, and
            // the rethrown exception names the context that lacks the interface.
            editCallbacks = context as EditSiteCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement EditSiteCallbacks")
        }
    }

    /**
     * Create dialog Edit Site
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // re-create energiser from value in savedInstanceState or copy the current energiser
        device = if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            val serialNo = savedInstanceState.getString("SERIALNO", "")
            val password = savedInstanceState.getString("PASSWORD")!!
            // Finds the device again by serial number and password through the site host's model;
            // the !! throws NullPointerException if the host, the model or the device is missing.
            siteHost?.siteModel?.findEnergiserBySerial(serialNo, password)!!
        } else {
            // On first creation device becomes a new EnergiserValues built from the one passed to
            // create, and every later edit goes to this new object.
            EnergiserValues(device)
        }
        val builder = AlertDialog.Builder(requireActivity())
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent because the AlertDialog supplies one, which is what the
        // InflateParams suppression covers.
        val view = inflater.inflate(R.layout.dialog_fragment_edit_site, null)
        // intialise view and spinner objects
        etESSiteName = view.findViewById<EditText>(R.id.et_site_name)
        tvSerialNo = view.findViewById<TextView>(R.id.tv_serial_no)
        tvDeviceType = view.findViewById<TextView>(R.id.tv_device_type)
        //
        // Setup threshold value and spinner objects, IP-Energizer, IP-Monitor
        //
        tvVoltageThresh = view.findViewById<TextView>(R.id.tv_alarm_threshold)
        spnVoltageThresh = view.findViewById<Spinner>(R.id.spinner_alarm_threshold)
        //
        // Setup alarm value and spinner object, IP-Monitor
        //
        tvCurrentThresh = view.findViewById<TextView>(R.id.tv_alarm_overcurrent_threshold)
        spnCurrentThresh = view.findViewById<Spinner>(R.id.spinner_overcurrent_threshold)
        cbDFD = view.findViewById(R.id.cb_dfd)
        //
        // Setup GPIO view objects, GPIO
        //
        // first row
        val inConfig1 = view.findViewById<View>(R.id.inConfig1)
        val inAnConfig1 = view.findViewById<View>(R.id.inAnConfig1)
        val outConfig1 = view.findViewById<View>(R.id.outConfig1)
        // second row
        val inConfig2 = view.findViewById<View>(R.id.inConfig2)
        val inAnConfig2 = view.findViewById<View>(R.id.inAnConfig2)
        val outConfig2 = view.findViewById<View>(R.id.outConfig2)
        // third row
        val inConfig3 = view.findViewById<View>(R.id.inConfig3)
        val inAnConfig3 = view.findViewById<View>(R.id.inAnConfig3)
        val outConfig3 = view.findViewById<View>(R.id.outConfig3)
        // forth row
        val inConfig4 = view.findViewById<View>(R.id.inConfig4)
        val inAnConfig4 = view.findViewById<View>(R.id.inAnConfig4)
        val outConfig4 = view.findViewById<View>(R.id.outConfig4)
        // configure rows
        gpioViews = listOf(InputRowViews(inConfig1, inAnConfig1, outConfig1),
                InputRowViews(inConfig2, inAnConfig2, outConfig2),
                InputRowViews(inConfig3, inAnConfig3, outConfig3),
                InputRowViews(inConfig4, inAnConfig4, outConfig4))
        // Every lateinit view is bound before this call, because setupViews and the listeners it
        // attaches call updateVisibility.
        setupViews(view)
        // Called once here so the first layout matches the device type before any listener fires.
        updateVisibility()
        builder.setView(view)
        // Add action buttons
        builder.setTitle(getString(R.string.dialog_fragment_edit_site_title))
                .setPositiveButton(getString(R.string.dialog_ok)) { di, id ->
                    val pr = device.checkPreRequisites(context)
                    // An AlertDialog closes after its positive button is pressed, so when
                    // prerequisites fail the reason appears only as a toast and the edits are not
                    // handed to the host.
                    if (pr.preRequisitesMet) {
                        editCallbacks?.onSiteSaved(device)
                    } else {
                        Toast.makeText(context, pr.reason, Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(getString(android.R.string.cancel)) { di, id ->
                    dismiss()
                }
        return builder.create()
    }

    /**
     * Save serial number and password so the energiser can be restored
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Storing information to be save/destroy recover
        savedInstanceState.putString("PASSWORD", device.getPassword())
        // Serial number and password are the lookup keys that onCreateDialog uses to find the
        // device again after recreation; the edited settings themselves are not written to the
        // bundle.
        savedInstanceState.putString("SERIALNO", device.getSerialno())
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Hides every type-specific view, then shows the ones that fit the device type and current
     * values, so repeated calls from listeners give the same layout for the same state.
     */
    fun updateVisibility() {
        // hide everything
        tvVoltageThresh.visibility = View.GONE
        spnVoltageThresh.visibility = View.GONE
        tvCurrentThresh.visibility = View.GONE
        spnCurrentThresh.visibility = View.GONE
        cbDFD.visibility = View.GONE
        // Rows are hidden through each InputRowViews' setVisibility before the GPIO branch reveals
        // parts of them.
        gpioViews.forEach { it.setVisibility(View.GONE) }
        // show what we need to show
        when (device.getDeviceType()) {
            EnergiserValues.DeviceType.IP_ENERGIZER -> {
                tvVoltageThresh.visibility = View.VISIBLE
                spnVoltageThresh.visibility = View.VISIBLE
            }
            EnergiserValues.DeviceType.IP_MONITOR -> {
                tvVoltageThresh.visibility = View.VISIBLE
                spnVoltageThresh.visibility = View.VISIBLE
                tvCurrentThresh.visibility = View.VISIBLE
                spnCurrentThresh.visibility = View.VISIBLE
                // DFD is offered only when an over-current threshold is set; -1 means none, as
                // written by the spinner's onNothingSelected.
                cbDFD.visibility = if (device.getAlarmOverCurrentThreshold() == -1) View.GONE else View.VISIBLE
            }
            EnergiserValues.DeviceType.GPIO -> {
                gpioViews.forEachIndexed { index, rowViews ->
                    // reveal a row
                    rowViews.vIn.visibility = View.VISIBLE
                    // With generating true, enabled true and digital false, a row shows both its
                    // notification box and its middle view; with generating false, both stay
                    // hidden.
                    if (device.isInputGenerating(index)) {
                        rowViews.inputNotificationBox.visibility = View.VISIBLE
                        // The middle view appears only when isInputGenerating and isInputEnabled are
                        // true and isInputDigital is false for that row.
                        if (!device.isInputDigital(index) && (device.isInputEnabled(index))) {
                            rowViews.vAn.visibility = View.VISIBLE
                        }
                    } else {
                        rowViews.inputNotificationBox.visibility = View.GONE
                    }
                    // The input and output views of each row are shown whatever that row's flags
                    // are.
                    rowViews.vOut.visibility = View.VISIBLE
                }
            }
            else -> {}
        }
    }
}
