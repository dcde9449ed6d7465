/*
 * Shows the saved sites as an editable list and passes each row's edit or delete action to the
 * hosting activity. onAttach takes the activity as both DeviceCallbacks and SiteHost, and onDetach
 * clears both. onCreateView builds the adapter from the host's serviceWorkerFragment. The
 * adapter's listener is set only between onResume and onPause, so the adapter has no listener
 * while the fragment is paused.
 */
package com.qualelor.ipenergizercontroller.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualelor.ipenergizercontroller.DeviceCallbacks
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.LayoutManagerType
import com.qualelor.ipenergizercontroller.adapter.EditSiteListAdapter
import com.qualelor.ipenergizercontroller.kencove.R

class EditSitesFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    var adapter: EditSiteListAdapter? = null
        private set
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var layoutManagerType: LayoutManagerType? = null
    private var siteInteraction: DeviceCallbacks? = null
    private var host: SiteHost? = null

    /**
     * Forwards adapter events to the activity; after onDetach siteInteraction is null and the safe
     * calls drop the event.
     */
    private val siteListener = object : EditSiteListAdapter.EditSiteListener {
        override fun onEdit(values: EnergiserValues) {
            siteInteraction?.onEditSite(values)
        }
        override fun onDelete(values: EnergiserValues) {
            siteInteraction?.onDeleteSite(values)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity must implement both interfaces, or attaching fails with a RuntimeException.
        if (context !is DeviceCallbacks || context !is SiteHost) {
            throw RuntimeException("$context must implement DeviceCallbacks and SiteHost")
        }
        siteInteraction = context
        host = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.preference_site_list, group, false)
        // The root view is tagged with the same companion value that MainController uses as this
        // fragment's transaction tag.
        rootView.tag = fragmentType
        recyclerView = rootView.findViewById(R.id.recycler_view)
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        layoutManagerType?.let { applyLayoutManager(it) }
        recyclerView?.itemAnimator = DefaultItemAnimator()
        // The adapter stays null, and the list gets no adapter, when the host has no
        // serviceWorkerFragment.
        adapter = host?.serviceWorkerFragment?.let { EditSiteListAdapter(it) }
        recyclerView?.adapter = adapter
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        siteInteraction = null
        host = null
    }

    override fun onResume() {
        super.onResume()
        adapter?.listener = siteListener
    }

    override fun onPause() {
        super.onPause()
        adapter?.listener = null
    }

    /**
     * Keeps the scroll position across a layout manager change. On the first call from
     * onCreateView the recycler view has no layout manager yet, so scrollPosition stays 0.
     * GridLayoutManager extends LinearLayoutManager, so the cast also holds after a grid has been
     * set.
     */
    private fun applyLayoutManager(managerType: LayoutManagerType) {
        var scrollPosition = 0
        recyclerView?.let { view ->
            val rvLayoutManager = view.layoutManager as LinearLayoutManager?
            if (rvLayoutManager != null) {
                scrollPosition = rvLayoutManager.findFirstVisibleItemPosition()
            }
        }
        when (managerType) {
            LayoutManagerType.GRID_LAYOUT_MANAGER -> {
                // Two columns.
                layoutManager = GridLayoutManager(requireContext(), 2)
                layoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER
            }
            LayoutManagerType.LINEAR_LAYOUT_MANAGER -> {
                layoutManager = LinearLayoutManager(requireContext())
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
            }
            else -> { }
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.scrollToPosition(scrollPosition)
    }

    companion object {
        val fragmentType = FragmentTag.FRAGMENT_EDIT_SITES
        fun newInstance(): EditSitesFragment {
            return EditSitesFragment()
        }
    }
}
