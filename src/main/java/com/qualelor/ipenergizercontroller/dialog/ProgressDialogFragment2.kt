package com.qualelor.ipenergizercontroller.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A dialog fragment that shows a spinner-style [ProgressDialog] with an optional title and message.
 */
@Suppress( "MemberVisibilityCanBePrivate", "DEPRECATION" )
class ProgressDialogFragment2: AppCompatDialogFragment() {
    
    /**
     * Whether the dialog has been shown and not yet dismissed.
     */
    private val isShowing = AtomicBoolean( false )
    
    private val positiveClickListener = ButtonClickListener()
    private val negativeClickListener = ButtonClickListener()
    
    override fun onCreateDialog( savedInstanceState: Bundle? ): Dialog {
        
        // A theme resource of 0 makes the dialog use the activity's default dialog theme.
        val dialog = ProgressDialog( activity, 0 )
        
        val title = arguments?.getString( TITLE )
        val message = arguments?.getString( MESSAGE )
        // This default applies only when no arguments were set; a bundle without the key gives
        // false.
        val cancelableOnTouchOutside = arguments?.getBoolean( CANCELABLE_ON_TOUCH_OUTSIDE ) ?: true
        
        dialog.setCanceledOnTouchOutside( cancelableOnTouchOutside )
        
        // A missing or empty title is never set, so the dialog keeps its untitled default. The
        // message below is handled the same way.
        if ( ( title != null ) && ( ! TextUtils.isEmpty( title ) ) ) {
            dialog.setTitle( title )
        }
        
        if ( ( message != null ) && ( ! TextUtils.isEmpty( message ) ) ) {
            dialog.setMessage( message )
        }
        
        dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER )
        dialog.setButton( Dialog.BUTTON_POSITIVE, "OK", positiveClickListener )
        dialog.setButton( Dialog.BUTTON_NEGATIVE, "Cancel", negativeClickListener )
        
        return dialog
    }
    
    override fun show( manager: FragmentManager, tag: String? ) {
        isShowing.set( true )
        super.show( manager, tag )
    }
    
    /**
     * Dismisses the dialog with the given tag.
     *
     * @param manager   Manager holding the dialog.
     * @param dialogTag Tag used to find dialog.
     * @return Whether a dialog was found.
     */
    fun dismissByTag(
        manager: FragmentManager,
        dialogTag: String
    ): Boolean {
        
        // A fragment under this tag that is not a ProgressDialogFragment2 makes this cast throw
        // ClassCastException. No fragment under the tag gives null and a false result.
        val dialog = manager.findFragmentByTag( dialogTag ) as ProgressDialogFragment2?
        
        dialog?.run {
            // Dismissing after the host's state is saved does not throw here, but the dismissal
            // can be lost if the activity is restored.
            dismissAllowingStateLoss()
            return true
        }
        
        return false
    }
    
    /**
     * Changes the progress message.
     *
     * @param manager        Manager holding the dialog.
     * @param progressString New Message.
     * @param dialogTag      Tag used to find dialog.
     */
    fun setProgressMessage(
        manager: FragmentManager,
        progressString: String,
        dialogTag: String
    ) {
        // The dialog is null before onCreateDialog runs and after it is torn down, and then the
        // new message is dropped. The message is not written to the arguments, so a recreated
        // dialog shows the original one.
        val dialog = (manager.findFragmentByTag( dialogTag ) as ProgressDialogFragment2?)?.dialog as ProgressDialog?
        dialog?.run {
            setMessage( progressString )
        }
    }
    
    /**
     * Shows the dialog if the flag is true, otherwise dismisses it.
     *
     * @param supportFragmentManager Manager holding the dialog.
     * @param show                   Whether to show the dialog.
     * @param dialogTag              Tag of the dialog.
     */
    fun showOrDismiss(
        supportFragmentManager: FragmentManager,
        show: Boolean?,
        dialogTag: String
    ) {
        // A null flag counts as false and dismisses.
        if ( show == true ) {
            // This shows this instance, while dismissal finds whichever fragment holds the tag.
            show( supportFragmentManager, dialogTag )
        } else {
            dismissByTag( supportFragmentManager, dialogTag )
        }
    }
    
    override fun onDismiss( dialog: DialogInterface ) {
        super.onDismiss( dialog )
        isShowing.set( false )
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    /**
     * With no action, a click runs nothing beyond the dialog's own dismissal.
     */
    class ButtonClickListener(private var action:(()->Unit)? = null): DialogInterface.OnClickListener {
        override fun onClick( dialog: DialogInterface?, which: Int ) {
            action?.invoke()
        }
    }
    
    /**
     * A builder class for ProgressDialogFragment.
     */
    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var cancelableOnTouchOutside: Boolean = true
    
        fun setTitle( title: String): Builder {
            this.title = title
            return this
        }
    
        fun setMessage( message: String) : Builder {
            this.message = message
            return this
        }
    
        fun setCancelableOnTouchOutside( cancelableOnTouchOutside: Boolean) : Builder {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
            return this
        }
    
        fun build(): ProgressDialogFragment2 {
            return newInstance( title, message, cancelableOnTouchOutside )
        }
    
    }
    
    companion object {
    
        private val TITLE = "title"
        private val MESSAGE = "message"
        private val CANCELABLE_ON_TOUCH_OUTSIDE = "cancelableOnTouchOutside"
    
        /**
         * Settings go into the arguments bundle so they survive recreation of the fragment. A null
         * title or message is stored as null and read back as null.
         */
        fun newInstance(title: String?, message: String?, cancelableOnTouchOutside: Boolean): ProgressDialogFragment2 {
            val fragment = ProgressDialogFragment2()
            val bundle = Bundle()
            bundle.apply {
                putString( TITLE, title )
                putString( MESSAGE, message )
                putBoolean( CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside )
            }
            
            fragment.arguments = bundle
            return fragment
        }
    }
}
