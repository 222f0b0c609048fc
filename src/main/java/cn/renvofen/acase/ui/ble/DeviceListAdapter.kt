/*
 * Shows found devices as name-and-MAC rows, highlights the last tapped row and passes the tapped
 * pair to the handler given at construction. The adapter itself is the click listener for all
 * rows. It keeps the attached RecyclerView to turn a clicked row view into its adapter position.
 * Every change redraws the whole list.
 */
package cn.renvofen.acase.ui.ble

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.acase.R

class DeviceListAdapter(
    private val itemClickHandler: (Pair<String, String>) -> Unit
) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Set only while attached; when it is null, a click does nothing.
     */
    private var recyclerView: RecyclerView? = null
    private val deviceList = mutableListOf<Pair<String, String>>()
    /**
     * Set to -1 until the first tap, which matches no row.
     */
    private var selectedIndex = -1

    fun addDevice(name: String, mac: String) {
        // There is no duplicate check, so a device reported twice appears twice.
        deviceList.add(name to mac)
        notifyDataSetChanged()
    }

    fun clear() {
        deviceList.clear()
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_item_ble_device, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = deviceList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.setData(deviceList[position], selectedIndex == position)
        // All rows share one listener, the adapter, which works out the row from the view.
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // A row tapped after the list changed but before the next layout has no position yet.
        val position = recyclerView?.getChildAdapterPosition(v)
            ?.takeIf { it != RecyclerView.NO_POSITION } ?: return
        selectedIndex = position
        // A full redraw so the previously selected row loses its highlight.
        notifyDataSetChanged()
        itemClickHandler(deviceList[position])
    }

    fun isEmpty(): Boolean = deviceList.isEmpty()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewTextName: TextView = itemView.findViewById(R.id.viewTextName)!!
        private val viewTextMac: TextView = itemView.findViewById(R.id.viewTextMac)!!

        fun setData(data: Pair<String, String>, selected: Boolean) {
            viewTextName.text = data.first
            viewTextMac.text = data.second
            // The selected state on the row view marks the last tapped device.
            itemView.isSelected = selected
        }
    }
}
