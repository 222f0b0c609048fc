/*
 * RecyclerView adapter that shows a list of BluetoothBean entries as name and address rows and
 * passes row taps to an OnItemClickListener. Rows are inflated in onCreateViewHolder, then filled
 * and given their click handler in onBindViewHolder. add appends an entry and redraws the list. A
 * listener must be set before any row is tapped.
 */
package cn.renvofen.acase.ui.ble

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.acase.R
import com.renvofen.jlcam.adapter.BluetoothBean

/**
 * The list is held by reference, so entries changed outside add only appear after a notify call.
 */
class BluetoothAdapter(var list: MutableList<BluetoothBean>) :
    RecyclerView.Adapter<BluetoothAdapter.MyViewHolder>() {
    var onClick: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_view_bluetooth,
            parent, false
        )
        // This empty handler is replaced in onBindViewHolder.
        itemView.setOnClickListener {
        }
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_name)!!.text = list[position].name
        holder.itemView.findViewById<TextView>(R.id.tv_address)!!.text = list[position].address

        holder.itemView.setOnClickListener {
            // position is the one captured at bind time.
            onClick!!.onItemClick(holder.itemView, position)
        }
    }

    fun add(bean: BluetoothBean) {
        Log.d("112121->adapter", bean.name + "\n" + bean.address)
        list.add(bean)
        // Rebinds every row, not just the appended one.
        notifyDataSetChanged()
    }


}
