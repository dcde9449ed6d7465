/*
 * Groups the views of one input row spread over three layouts: the name, enabled and notification
 * boxes from vIn, the upper and lower spinners from vAn, and the name and enabled box from vOut.
 */
package com.qualelor.ipenergizercontroller.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.qualelor.ipenergizercontroller.kencove.R

class InputRowViews( val vIn: View, val vAn: View, val vOut: View) {
    
    val inputNameView: TextView = vIn.findViewById( R.id.tv_input_name )
    val inputEnabledBox: CheckBox = vIn.findViewById( R.id.cbEnabled )
    val inputNotificationBox: CheckBox = vIn.findViewById( R.id.cbGeneratesNotification )
    
    val upperSpinner: Spinner = vAn.findViewById( R.id.spUpper )
    val lowerSpinner: Spinner = vAn.findViewById( R.id.spLower )
    
    val outputNameView: TextView = vOut.findViewById( R.id.tv_output_name )
    val outputEnabledBox: CheckBox = vOut.findViewById( R.id.cbEnabled )
    
    /**
     * Applies one visibility to all three layouts so the parts of the row appear and disappear
     * together.
     */
    fun setVisibility( visibility: Int ) {
        vIn.visibility = visibility
        vAn.visibility = visibility
        vOut.visibility = visibility
    }
    
}
