/*
 * Shows a confirmation dialog for deleting one energiser site, built through newInstance with that
 * site's EnergiserValues. The values field is set directly by newInstance, saved as serial number
 * and password in onSaveInstanceState, and looked up again through the host's siteModel when the
 * dialog is recreated. The hosting activity must implement SiteHost; on OK the values go to the
 * host's serviceController and the activity view model is switched to FRAGMENT_SITE.
 */
package com.qualelor.ipenergizercontroller.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.fragments.FragmentTag
import com.qualelor.ipenergizercontroller.fragments.SiteHost
import com.qualelor.ipenergizercontroller.kencove.R

class DeleteSiteDialogFragment: AppCompatDialogFragment() {
    
    /**
     * Site to delete; it is not kept in the fragment arguments, so it survives recreation only
     * through the SERIALNO and PASSWORD keys saved below.
     */
    private var values: EnergiserValues? = null
    
    private var host: SiteHost? = null
    
    override fun onAttach( context: Context) {
        super.onAttach( context )
        
        // Verify that the host activity implements the callback interface
        host = if ( context is SiteHost ) {
            context
        } else {
            throw ClassCastException( "$context must implement SiteHost" )
        }
    }
    
    override fun onDetach() {
        super.onDetach()
        host = null
    }
    
    /**
     * On recreation onAttach has already run, so host is set when the saved serial and password
     * are looked up; a missing key becomes an empty string.
     */
    override fun onCreateDialog( savedInstanceState: Bundle?): Dialog {
        
        // Restore the site from the saved state
        savedInstanceState?.let { bundle ->
            values = host?.siteModel?.findEnergiserBySerial(
                bundle.getString( "SERIALNO", "" ) ?: "",
                bundle.getString( "PASSWORD", "" ) ?: ""
            )
        }
        
        val builder = AlertDialog.Builder( requireActivity() )
        
        builder.setMessage( getString( R.string.delete_site ) )
        
        // Positive Button
        builder.setPositiveButton( getString( android.R.string.ok ) ) { _,  _->
            host?.serviceController?.sendDeleteValues( values )
            host?.activityViewModel?.setFragment( FragmentTag.FRAGMENT_SITE )
        }
        
        // Negative Button
        builder.setNegativeButton( getString( android.R.string.cancel ) ) {_,_->
            dismiss()
        }
        return builder.create()
    }
    
    override fun onSaveInstanceState( savedInstanceState: Bundle) {
        savedInstanceState.run {
            putString( "PASSWORD", values?.getPassword()  )
            putString( "SERIALNO", values?.getSerialno() )
        }
        
        super.onSaveInstanceState( savedInstanceState )
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    companion object {
        fun newInstance( values: EnergiserValues ): DeleteSiteDialogFragment {
            return DeleteSiteDialogFragment().apply {
                this.values = values
            }
        }
    }
    
}
