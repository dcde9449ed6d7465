/*
 * Shows an alert dialog that collects a site name, serial and passcode and fills an
 * EnergiserValues with them. When checkPreRequisites passes, it asks the host's serviceController
 * to add the device asynchronously and reports the numeric result in the info text. onAttach
 * stores the attaching context as both AddSiteCallbacks and SiteHost and throws if it is not both.
 * Button listeners are attached only in the show listener, because the AlertDialog's buttons exist
 * only once it is shown. After a success the OK button is rebound, so a second press hands the
 * device to the host and closes the dialog.
 */
package com.qualelor.ipenergizercontroller.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.qualelor.ipenergizercontroller.EnergiserServiceController
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.fragments.SiteHost
import com.qualelor.ipenergizercontroller.kencove.R

/**
 * Collects a site name, serial and passcode, checks them, then registers the device through the
 * host's serviceController and shows the outcome.
 */
open class AddSiteDialogFragment : AppCompatDialogFragment() {
    /**
     * Implemented by the host. onAddSiteCancelled fires when Cancel is pressed while a request is
     * pending, or when the result is 0 or -1. onSiteAdded fires when Configure is pressed after a
     * successful add.
     */
    interface AddSiteCallbacks {
        fun onAddSiteCancelled(device: EnergiserValues)
        fun onSiteAdded(device: EnergiserValues)
    }

    /**
     * Set only in onAttach, so subclasses can read the host but not replace it; it stays null
     * before attach.
     */
    protected var siteHost: SiteHost? = null
        private set
    /**
     * Created fresh in each onCreateDialog and overwritten from the fields on every OK press, so
     * the object given to either callback holds the last submitted values.
     */
    protected lateinit var ev: EnergiserValues
    lateinit var etSiteName: EditText
    lateinit var etPasscode: EditText
    lateinit var etSerialno: EditText
    lateinit var tvInfo: TextView
    /**
     * The two buttons are assigned only inside the show listener; reading them before the dialog
     * is shown throws UninitializedPropertyAccessException.
     */
    lateinit var btnOk: Button
    lateinit var btnCancel: Button
    lateinit var progressBar: ProgressBar
    private var callbacks: AddSiteCallbacks? = null

    companion object {
        /**
         * A null serial or password is stored as a null argument, and onCreateDialog then leaves
         * that field empty instead of prefilling it.
         */
        fun newInstance(serial: String?, password: String?): AddSiteDialogFragment {
            return AddSiteDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("serial", serial)
                    putString("password", password)
                }
            }
        }
    }

    /**
     * Fluent wrapper over newInstance; a setter that is never called leaves its value null.
     */
    class Builder {
        private var serial: String? = null
        private var password: String? = null
        fun setSerial(serial: String): Builder {
            this.serial = serial
            return this
        }

        fun setPassword(password: String): Builder {
            this.password = password
            return this
        }

        fun build(): AddSiteDialogFragment = newInstance(this.serial, this.password)
    }

    /**
     * Throws a RuntimeException for any context lacking either interface; the same object then
     * serves as both callbacks and site host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AddSiteCallbacks && context is SiteHost) {
            callbacks = context
            siteHost = context
        } else {
            throw RuntimeException("$context must implement AddSiteCallbacks and SiteHost")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ev = EnergiserValues()
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val rootView: View = inflater.inflate(R.layout.dialog_fragment_add_site, null)
        etSiteName = rootView.findViewById(R.id.et_site_name)
        etPasscode = rootView.findViewById(R.id.et_password)
        etSerialno = rootView.findViewById(R.id.et_serialno)
        tvInfo = rootView.findViewById(R.id.tvAddSiteInfo)
        progressBar = rootView.findViewById(R.id.pbWaitPlease)
        builder.apply {
            setView(rootView)
            setTitle(this@AddSiteDialogFragment.context?.getString(R.string.dialog_fragment_add_site_title))
            // No listener is passed here. The real one is set on the button in onShow, so an OK
            // press with bad input does not close the dialog as the builder's own click handling
            // would.
            setPositiveButton(this@AddSiteDialogFragment.context?.getString(R.string.dialog_ok), null)
            setNegativeButton(this@AddSiteDialogFragment.context?.getString(R.string.dialog_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Only an add still waiting for the device (progress bar shown) is undone.
                        if (progressBar.visibility == View.VISIBLE) callbacks?.onAddSiteCancelled(ev)
                        this@AddSiteDialogFragment.dismiss()
                    }
                })
        }
        val myDialog: AlertDialog = builder.create()
        arguments?.getString("serial")?.let { etSerialno.setText(it) }
        arguments?.getString("password")?.let { etPasscode.setText(it) }
        myDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                etSiteName.requestFocus()
                myDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                btnOk = myDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                btnCancel = myDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

                btnOk.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Every press re-reads all three fields, so a retry after an error sends
                        // the edited values.
                        ev.setSiteName(etSiteName.text.toString())
                        ev.setCredentials(
                            etSerialno.text.toString(),
                            etPasscode.text.toString()
                        )
                        // Null when the fragment has lost its context; that falls through to the
                        // else branch and shows the generic error.
                        val result = context?.let { ev.checkPreRequisites(it) }
                        if (result?.preRequisitesMet == true) {
                            // The progress bar doubles as the pending flag that the Cancel handler
                            // reads.
                            progressBar.visibility = View.VISIBLE
                            tvInfo.text = context?.getString(R.string.contacting_device)
                            siteHost?.serviceController?.addEnergiserAsync(ev,
                                object : EnergiserServiceController.ResultCallback {
                                    override fun onResult(result: Int) {
                                        progressBar.visibility = View.GONE
                                        // Result mapping: 2 is success, 0 and -1 mean the device
                                        // could not be contacted, 4 means already added, and
                                        // anything else is a generic error. Only 2 changes the
                                        // buttons, so the other codes leave the dialog open for
                                        // another try.
                                        val message = when (result) {
                                            2 -> {
                                                // With Cancel disabled, Configure is the only button
                                                // left after a success.
                                                btnCancel.isEnabled = false
                                                btnOk.text = "Configure"
                                                // Replaces the add listener, so the next OK press
                                                // reports the device and dismisses instead of
                                                // repeating the request.
                                                btnOk.setOnClickListener(object :
                                                    View.OnClickListener {
                                                    override fun onClick(view: View?) {
                                                        callbacks?.onSiteAdded(ev)
                                                        dismiss()
                                                    }
                                                })
                                                context?.getString(R.string.add_site_success)
                                            }
                                            0, -1 -> {
                                                // The host is told to undo the add only for 0 and
                                                // -1; 4 and other codes send no callback.
                                                callbacks?.onAddSiteCancelled(ev)
                                                context?.getString(R.string.device_not_contactable)
                                            }
                                            4 -> {
                                                context?.getString(R.string.device_already_added)
                                            }
                                            else -> {
                                                context?.getString(R.string.add_site_error)
                                            }
                                        }
                                        this@AddSiteDialogFragment.tvInfo.text = message ?: "Error"
                                    }
                                })
                        } else {
                            // Prefers the reason from checkPreRequisites, then the localized
                            // error, then a literal when there is no context.
                            tvInfo.text = result?.reason ?: context?.getString(R.string.add_site_error) ?: "Error"
                        }
                    }
                })
            }
        })
        return myDialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
