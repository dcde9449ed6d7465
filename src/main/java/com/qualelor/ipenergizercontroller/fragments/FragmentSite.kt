/*
 * Shows the list of energiser sites and a live connection indicator, acting as a view layer over
 * the hosting activity. onAttach requires the activity to be both DeviceCallbacks and SiteHost.
 * The host supplies the site model and service controller, while user actions on adapter rows go
 * back to the activity through DeviceCallbacks. Listeners are attached only between onResume and
 * onPause, and connection changes from the service controller update the status text, its color
 * and list enablement on the main thread.
 */
package com.qualelor.ipenergizercontroller.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualelor.ipenergizercontroller.DeviceCallbacks
import com.qualelor.ipenergizercontroller.EnergiserServiceController
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.LayoutManagerType
import com.qualelor.ipenergizercontroller.adapter.SiteListAdapter
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.kencove.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FragmentSite : Fragment(), EnergiserServiceController.ActiveListener {

    private var recyclerView: RecyclerView? = null
    var siteAdapter: SiteListAdapter? = null
        private set
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var layoutType: LayoutManagerType? = null
    private var mqttStatusView: AppCompatTextView? = null
    private var addSiteLayout: RelativeLayout? = null
    private var siteListener: DeviceCallbacks? = null
    private var siteHost: SiteHost? = null
    /**
     * Text color of the status view as inflated, captured before any error coloring so
     * onActiveChanged can restore it when the connection comes back.
     */
    private var defaultTextColor: Int? = null

    /**
     * Translates row gestures into host callbacks; a long press opens site editing rather than
     * details. It is installed on the adapter only while the fragment is resumed, and every call
     * is dropped once onDetach clears siteListener.
     */
    private val adapterListener = object : SiteListAdapter.SiteActionListener {
        override fun onSelect(values: EnergiserValues) {
            siteListener?.onOpenDetails(values)
        }

        override fun onTurnOff(values: EnergiserValues) {
            siteListener?.onTurnOff(values)
        }

        override fun onTurnOn(values: EnergiserValues) {
            siteListener?.onTurnOn(values)
        }

        override fun onLongPress(values: EnergiserValues) {
            siteListener?.onEditSite(values)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both interfaces are checked here so later code can use the activity as its single source
        // of callbacks and data; an activity missing either one fails at attach time rather than
        // later.
        if (context !is DeviceCallbacks || context !is SiteHost) {
            throw RuntimeException(
                context.toString() + " must implement DeviceCallbacks and SiteHost"
            )
        }
        siteListener = context
        siteHost = context
    }

    // When requested, inflate the layout for this fragment
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_site, container, false)
        rootView.tag = fragmentTag
        mqttStatusView = rootView.findViewById(R.id.textViewMQTTValue)
        if (mqttStatusView != null) {
            val host = siteHost
            val serviceController = host?.serviceController
            // Shows connected only when the host and its controller both exist and the controller
            // reports active; any missing piece reads as disconnected until onActiveChanged
            // reports otherwise.
            mqttStatusView?.text = getString(if ((host != null) && (serviceController != null) && serviceController.active) {
                R.string.connected
            } else {
                R.string.disconnected
            })
        }
        defaultTextColor = mqttStatusView?.currentTextColor

        //CALL ONCE DEVICE MODELLE HAS BEEN CREATED
        addSiteLayout = rootView.findViewById(R.id.rl_add_site)
        // addSiteLayout must be assigned before this call, since the coroutine reads it when it
        // runs.
        setValues()

        addSiteLayout?.setOnClickListener { AddSiteDialogFragment().show(activity?.supportFragmentManager!!, "TAG_DiaFraAddSite") }

        recyclerView = rootView.findViewById(R.id.recycler_view)

        // Always starts as a linear list; setLayoutType also records the type that
        // onSaveInstanceState stores.
        layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        layoutType?.let { setLayoutType(it) }

        recyclerView?.itemAnimator = DefaultItemAnimator()

        // Built only when both the context and the host are available; otherwise the list has no
        // adapter and row actions never fire.
        siteAdapter = context?.let { ctx -> siteHost?.let { SiteListAdapter(ctx, it) } }
        recyclerView?.adapter = siteAdapter
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDetach() {
        super.onDetach()
        this.siteListener = null
        this.siteHost = null
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putSerializable("layoutManager", this.layoutType)
        super.onSaveInstanceState(savedInstanceState)
    }

    // Shows the "add site" layout only when there are no energisers
    fun setValues() {
        // Runs on the main dispatcher so the visibility change happens on the UI thread. A null
        // result (no host, no model or no list) is treated like a non-empty list: an empty list
        // gives false and shows the layout, while a missing model gives null and hides it.
        GlobalScope.launch(Dispatchers.Main) {
            val energisers: Boolean? = siteHost?.siteModel?.getEnergisers()?.isNotEmpty()

            addSiteLayout?.visibility = if (energisers != false) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // Mirrors onPause, so neither the controller nor the adapter reaches this fragment while
        // it is paused.
        siteHost?.serviceController?.addListener(this)
        siteAdapter?.listener = adapterListener
    }

    override fun onPause() {
        super.onPause()

        siteAdapter?.listener = null
        siteHost?.serviceController?.removeListener(this)
    }

    override fun onActiveChanged(active: Boolean) {
        // Posted to the main dispatcher so view changes run on the UI thread; nothing changes if
        // the status view was never found.
        GlobalScope.launch(Dispatchers.Main) {
            if (mqttStatusView != null) {
                if (active) {
                    // Active state re-enables the list and restores the original color, falling
                    // back to the accent color if none was captured.
                    recyclerView?.isEnabled = true
                    siteAdapter?.setEnabled(true)
                    mqttStatusView?.setTextColor(
                        defaultTextColor ?: ContextCompat.getColor(
                            requireContext(), R.color.accent
                        )
                    )
                    mqttStatusView?.text = getString(R.string.connected)
                } else {
                    recyclerView?.isEnabled = false
                    siteAdapter?.setEnabled(false)
                    mqttStatusView?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(), R.color.error
                        )
                    )
                    mqttStatusView?.text = getString(R.string.disconnected)
                }
            }
        }
    }

    /**
     * Swaps the RecyclerView layout manager while keeping the first visible row in view. The cast
     * holds for both supported types, since GridLayoutManager extends LinearLayoutManager; with no
     * manager set yet, the position stays 0.
     */
    private fun setLayoutType(type: LayoutManagerType) {
        // Save current scroll position
        var scrollPosition = 0
        if (recyclerView!=null && recyclerView?.layoutManager != null) {
            scrollPosition =
                (recyclerView?.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
        when (type) {
            LayoutManagerType.GRID_LAYOUT_MANAGER -> {
                // Two columns per row.
                layoutManager = GridLayoutManager(activity, 2)
                layoutType = LayoutManagerType.GRID_LAYOUT_MANAGER
            }
            LayoutManagerType.LINEAR_LAYOUT_MANAGER -> {
                layoutManager = LinearLayoutManager(activity)
                layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
            }
            else -> {}
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.scrollToPosition(scrollPosition)
    }

    companion object {

        /**
         * Shared by every instance; onCreateView stores it as the root view tag.
         */
        val fragmentTag = FragmentTag.FRAGMENT_SITE

        fun createInstance(): FragmentSite {
            return FragmentSite()
        }
    }
}
