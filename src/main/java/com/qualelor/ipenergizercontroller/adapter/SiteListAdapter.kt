/*
 * Binds each energiser of the host's site model to a row with its name, a primary and secondary
 * reading with units, and on and off buttons, and forwards taps and long presses to the
 * SiteActionListener. Each bind first restores a default voltage and current layout, then narrows
 * it by armed state and device type, so a recycled row never keeps what its previous item hid. The
 * flag from setEnabled reaches a row's item view only when that row is next bound.
 */
package com.qualelor.ipenergizercontroller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.fragments.SiteHost
import com.qualelor.ipenergizercontroller.kencove.R

/**
 * Energisers come from siteHost.siteModel on every bind and count; a null model or list
 * gives zero rows.
 */
class SiteListAdapter(
    private val context: Context,
    private val siteHost: SiteHost
) :
    RecyclerView.Adapter<SiteListAdapter.SiteViewHolder>() {

    /**
     * Every callback gets the energiser captured when the row was bound, not its current position.
     */
    interface SiteActionListener {
        fun onSelect(energiser: EnergiserValues)
        fun onTurnOff(energiser: EnergiserValues)
        fun onTurnOn(energiser: EnergiserValues)
        fun onLongPress(energiser: EnergiserValues)
    }

    var listener: SiteActionListener? = null
    /**
     * Read only in onBindViewHolder, so a change affects rows only as they are rebound.
     */
    private var enabled = true

    /**
     * Only the flag is stored; no notify call is made here, so rows already on screen keep their
     * state until they rebind.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Each view may be null if the inflated layout lacks its id, and every use in onBindViewHolder
     * goes through ?.
     */
    class SiteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val siteName: TextView? = itemView.findViewById(R.id.tv_site_name)
        private val onButton: Button? = itemView.findViewById(R.id.btn_on)
        private val offButton: Button? = itemView.findViewById(R.id.btn_off)
        private val selectRow: View? = itemView.findViewById(R.id.rl_site_select)
        private val primaryValue: TextView? = itemView.findViewById(R.id.tv_primary)
        private val primaryUnits: TextView? = itemView.findViewById(R.id.tv_primary_units)
        private val secondaryValue: TextView? = itemView.findViewById(R.id.tv_secondary)
        private val secondaryUnits: TextView? = itemView.findViewById(R.id.tv_secondary_units)

        val offButtonView: Button?
            get() = offButton
        val onButtonView: Button?
            get() = onButton
        val selectRowView: View?
            get() = selectRow
        val primaryValueView: TextView?
            get() = primaryValue
        val primaryUnitsView: TextView?
            get() = primaryUnits
        val secondaryValueView: TextView?
            get() = secondaryValue
        val secondaryUnitsView: TextView?
            get() = secondaryUnits
        val siteNameView: TextView?
            get() = siteName
    }

    override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
        // siteModel is read again below, so the size is checked first to avoid get() past the
        // end.
        if (position >= (siteHost.siteModel?.getEnergisers()?.size ?: 0))
            return

        // If the model or its list is null at this read, nothing is bound and the holder keeps its
        // previous content.
        val energiser = siteHost.siteModel?.getEnergisers()?.get(position)
        if (energiser != null) {

            holder.offButtonView?.setOnClickListener {
                listener?.onTurnOff(energiser)
            }
            holder.onButtonView?.setOnClickListener {
                listener?.onTurnOn(energiser)
            }
            holder.selectRowView?.setOnClickListener {
                listener?.onSelect(energiser)
            }
            holder.selectRowView?.setOnLongClickListener {
                listener?.onLongPress(energiser)
                // Returning true marks the long press as consumed, so the row's click listener
                // does not also fire for the same gesture.
                true
            }

            // Only the row's own view changes state here; the buttons and the select row keep the
            // listeners set above.
            holder.itemView.isEnabled = enabled
            // Unreachable takes precedence over alarms: an energiser that cannot be seen and also
            // has an alarm gets secondary_text, not error. A reachable one with an alarm gets
            // error, and any other gets sitelist_text_selector.
            val textColor = if (!energiser.isCanSeeIPEnergiser())
                ContextCompat.getColor(context, R.color.secondary_text) else
                if (energiser.hasAnyAlarm())
                    ContextCompat.getColor(context, R.color.error) else
                    ContextCompat.getColor(context, R.color.sitelist_text_selector)

            holder.siteNameView?.setTextColor(textColor)
            holder.siteNameView?.text = energiser.getSiteName()
            // The default kV/Amps layout, with both buttons and the plain on label, is set first,
            // since a reused holder keeps what an earlier row hid; the armed check and device-type
            // branch below then hide or override it, so this order matters.
            holder.primaryValueView?.visibility = View.VISIBLE
            holder.onButtonView?.visibility = View.VISIBLE
            holder.offButtonView?.visibility = View.VISIBLE
            holder.onButtonView?.text = context.getString(R.string.on)
            holder.primaryUnitsView?.text = "kV"
            holder.primaryUnitsView?.visibility = View.VISIBLE
            holder.secondaryUnitsView?.text = "Amps"
            holder.secondaryValueView?.visibility = View.VISIBLE
            holder.secondaryUnitsView?.visibility = View.VISIBLE
            holder.primaryValueView?.text = energiser.fenceVoltageText(context)
            // For every type except GPIO, armed state 0 replaces the voltage with the btn_disarm
            // string and hides the units and secondary fields. GPIO is left out because its branch
            // below sets all these fields itself.
            if ((energiser.getDeviceType() != EnergiserValues.DeviceType.GPIO)
                && ((energiser.getArmedState() == 0))
            ) {
                holder.primaryValueView?.text = context.getString(R.string.btn_disarm)
                holder.primaryUnitsView?.visibility = View.GONE
                holder.secondaryValueView?.visibility = View.GONE
                holder.secondaryUnitsView?.visibility = View.GONE
            }

            // Types other than the three handled here fall into else and keep the default or
            // disarm layout set above.
            when (energiser.getDeviceType()) {
                // Shows realText when isDfdState is true, otherwise ampsText. If the disarm check
                // above hid the secondary fields, this text is set but stays hidden.
                EnergiserValues.DeviceType.IP_MONITOR -> {
                    holder.secondaryValueView?.text =
                        if (energiser.isDfdState()) energiser.realText(context) else energiser.ampsText(context)
                }

                // An IP energiser row shows only the voltage reading, with no secondary value.
                EnergiserValues.DeviceType.IP_ENERGIZER -> {
                    holder.secondaryValueView?.visibility = View.GONE
                    holder.secondaryUnitsView?.visibility = View.GONE
                }

                EnergiserValues.DeviceType.GPIO -> {

                    // GPIO rows describe input 0 and output 0 only, instead of voltage and amps.
                    holder.primaryValueView?.text = energiser.getInputDisplay(0)
                    holder.secondaryValueView?.text = energiser.getOutputDisplay(0)

                    holder.primaryUnitsView?.text =
                        context.getString(R.string._in)
                    holder.secondaryUnitsView?.text =
                        context.getString(R.string.out)

                    // Primary value and units are visible only when input 0 generates notifications.
                    holder.primaryValueView?.visibility =
                        if (energiser.isInputGenerating(0))
                            View.VISIBLE else View.GONE
                    // The units follow the same input 0 check as the value, so both are shown or
                    // hidden together.
                    holder.primaryUnitsView?.visibility =
                        if (energiser.isInputGenerating(0))
                            View.VISIBLE else View.GONE

                    // An enabled output keeps the secondary fields; a pulsed one keeps only the on
                    // button, relabelled as activate.
                    if (energiser.isOutputEnabled(0)) {
                        holder.secondaryValueView?.visibility = View.VISIBLE
                        holder.secondaryUnitsView?.visibility = View.VISIBLE
                        // The pulsed check applies only when output 0 is enabled; a pulsed but
                        // disabled output falls to the else branch.
                        if (energiser.isOutputPulsed(0)) {
                            holder.offButtonView?.visibility = View.GONE
                            holder.onButtonView?.text =
                                context.getString(R.string.activate)
                        } else {
                            holder.offButtonView?.visibility = View.VISIBLE
                            holder.onButtonView?.text =
                                context.getString(R.string.on)
                        }
                    } else {
                        // A disabled output hides both buttons, so the row then offers selection
                        // only.
                        holder.secondaryValueView?.visibility = View.GONE
                        holder.secondaryUnitsView?.visibility = View.GONE
                        holder.onButtonView?.visibility = View.GONE
                        holder.offButtonView?.visibility = View.GONE
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder {
        val layout = R.layout.site_list

        val view: View = LayoutInflater
            .from(parent.context)
            .inflate(layout, parent, false)

        return SiteViewHolder(view)
    }

    override fun getItemCount(): Int {
        return siteHost.siteModel?.getEnergisers()?.size ?: 0
    }
}
