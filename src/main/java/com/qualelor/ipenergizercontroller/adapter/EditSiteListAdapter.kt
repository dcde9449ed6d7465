/*
 * Shows one row per energiser with its site name and edit and delete buttons, and passes button
 * taps to the EditSiteListener that is set. onCreateViewHolder inflates the edit_site_list row,
 * and onBindViewHolder binds the energiser at that position to the holder. Each click handler
 * reads listener when the tap happens, so a listener set after binding still receives it.
 */
package com.qualelor.ipenergizercontroller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.fragments.ServiceWorkerFragment
import com.qualelor.ipenergizercontroller.kencove.R

/**
 * Rows are read straight from service.valuesManager.getEnergisers() on every bind and count, so the
 * adapter keeps no list of its own.
 */
class EditSiteListAdapter(private val service: ServiceWorkerFragment) :
    RecyclerView.Adapter<EditSiteListAdapter.EditSiteViewHolder>() {

    /**
     * Callbacks receive the energiser captured at bind time rather than a position, so a tap after
     * the list changes still refers to that row's item.
     */
    interface EditSiteListener {
        fun onEdit(energiser: EnergiserValues)
        fun onDelete(energiser: EnergiserValues)
    }

    /**
     * While this is null, taps do nothing, because each click handler calls it through ?.
     */
    var listener: EditSiteListener? = null

    /**
     * Views are looked up once per holder and may be null if the layout lacks an id; every use
     * goes through ?. so a missing view is skipped.
     */
    class EditSiteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val siteName: AppCompatTextView? = itemView.findViewById(R.id.tv_site_name)
        private val editButton: AppCompatImageButton? = itemView.findViewById(R.id.btn_edit)
        private val deleteButton: AppCompatImageButton? = itemView.findViewById(R.id.btn_delete)

        val deleteButtonView: AppCompatImageButton?
            get() = deleteButton
        val editButtonView: AppCompatImageButton?
            get() = editButton
        val siteNameView: AppCompatTextView?
            get() = siteName
    }

    override fun onBindViewHolder(holder: EditSiteViewHolder, position: Int) {

        // A position past the current list returns early, and the holder keeps its earlier text
        // and listeners.
        if (position >= service.valuesManager.getEnergisers().size)
            return

        val energiser = service.valuesManager.getEnergisers()[position]

        holder.deleteButtonView?.setOnClickListener {
            listener?.onDelete(energiser)
        }
        holder.editButtonView?.setOnClickListener {
            listener?.onEdit(energiser)
        }
        holder.siteNameView?.text = energiser.getSiteName()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditSiteViewHolder {
        val layout = R.layout.edit_site_list

        val view: View = LayoutInflater
            .from(parent.context)
            .inflate(layout, parent, false)

        return EditSiteViewHolder(view)
    }

    override fun getItemCount(): Int {
        return service.valuesManager.getEnergisers().size
    }
}
