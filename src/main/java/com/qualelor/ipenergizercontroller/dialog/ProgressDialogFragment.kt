/*
 * Wraps an alert dialog holding a message, a progress bar and two buttons whose labels and actions
 * the caller can change while it is open. Text and actions are kept in fields and in two
 * long-lived listener objects. Values set before the views exist are applied in onCreateDialog or
 * the show listener, while later calls also update the live views. showOrDismiss keeps its own
 * shown flag, so repeated show or dismiss requests are ignored.
 */
package com.qualelor.ipenergizercontroller.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.qualelor.ipenergizercontroller.kencove.R

class ProgressDialogFragment : AppCompatDialogFragment() {
    /**
     * Changed only by showOrDismiss, so it reflects what that method last did rather than the
     * dialog's actual state.
     */
    private var isShown: Boolean = false
    private var titleText: TextView? = null
    private var progressText: TextView? = null
    /**
     * Null until the dialog's show listener runs, so option setters called earlier only store the
     * text and action.
     */
    var positiveButton: Button? = null
    var negativeButton: Button? = null
    private var progressBar: ProgressBar? = null
    var positiveText: String = "Ok"
    var negativeText: String = "Cancel"
    private var progressString: String = ""
    /**
     * Created once with the fragment and attached to the buttons on every show. Setting a new
     * action swaps what they run without rebinding, and with no action a click does nothing.
     */
    private val positiveListener: ActionClickListener = ActionClickListener()
    private val negativeListener: ActionClickListener = ActionClickListener()

    class ActionClickListener(private var action: (() -> Unit)? = null) :
        View.OnClickListener {
        public fun setAction(action: (() -> Unit)?) {
            this.action = action
        }

        override fun onClick(v: View?) {
            action?.invoke()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val rootView: View = inflater.inflate(R.layout.dialog_fragment_progress_bar, null)
        titleText = rootView.findViewById(R.id.tv_progress_title)
        progressText = rootView.findViewById(R.id.tv_progress_text)
        progressBar = rootView.findViewById(R.id.pb_progress_bar)
        // The title text view stays hidden; the heading comes from the dialog title instead.
        titleText?.visibility = View.GONE
        progressText?.text = progressString
        with(builder) {
            setView(rootView)
            setTitle(getString(R.string.pref_configure_ipenergizer))
            // Both buttons get null here and are replaced in the show listener, so a click runs
            // only the stored action and does not close the dialog by itself.
            setPositiveButton(getString(R.string.dialog_ok), null)
            setNegativeButton(getString(R.string.dialog_cancel), null)
        }
        return builder.create().apply {
            setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(di: DialogInterface?) {
                    positiveButton = this@apply.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton?.text = positiveText
                    positiveButton?.setOnClickListener(positiveListener)
                    // Made visible on every show; hiding takes effect only through
                    // setPositiveOption calls made after the dialog is shown.
                    positiveButton?.visibility = View.VISIBLE
                    negativeButton = this@apply.getButton(AlertDialog.BUTTON_NEGATIVE)
                    negativeButton?.text = negativeText
                    negativeButton?.setOnClickListener(negativeListener)
                }
            })
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    public fun updateProgress(manager: FragmentManager, progressString: String, dialogTag: String) {
        // The text is stored so onCreateDialog applies an update made before it runs.
        this.progressString = progressString
        progressText?.text = progressString
    }

    /**
     * A null action hides the button but leaves the previous action in the listener; either way
     * the label is stored for the next show.
     */
    public fun setNegativeOption(
        manager: FragmentManager,
        dialogTag: String,
        text: String,
        action: (() -> Unit)?
    ) {
        negativeText = text
        negativeButton?.text = negativeText
        if (action == null) {
            negativeButton?.visibility = View.GONE
        } else {
            negativeListener.setAction(action)
            negativeButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Same contract as setNegativeOption, applied to the OK button.
     */
    public fun setPositiveOption(
        manager: FragmentManager,
        dialogTag: String,
        text: String,
        action: (() -> Unit)?
    ) {
        positiveText = text
        positiveButton?.text = text
        if (action == null) {
            positiveButton?.visibility = View.GONE
        } else {
            positiveListener.setAction(action)
            positiveButton?.visibility = View.VISIBLE
        }
    }

    public fun setProgressVisible(manager: FragmentManager, visible: Boolean, dialogTag: String) {
        // Not stored, so a call before the view exists has no effect on the bar shown later.
        progressBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showOrDismiss(supportFragmentManager: FragmentManager, show: Boolean, dialogTag: String) {
        // For example, calling with show true twice logs on the second call and shows nothing
        // more; a later false call dismisses and clears the flag.
        if (isShown == show) {
            Log.d("configureWifi", "Fragment already has shown=$isShown")
            return
        }
        isShown = show
        if (show) {
            show(supportFragmentManager, dialogTag)
        } else {
            dismiss()
        }
    }


}
