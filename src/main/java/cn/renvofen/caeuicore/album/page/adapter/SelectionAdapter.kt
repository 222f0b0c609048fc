/*
 * Adds a selection mode on top of GroupAdapter. Rows that are not group headers get click and
 * long-click listeners: a click either reports the item to the Event or toggles that row in the
 * ItemSelector, and a long click starts a selection. Selection is keyed by adapter position, so
 * group header positions share the same index space. Changes are redrawn through partial binds
 * that carry the "optSelect" payload and refresh only the selection state. Full binds and other
 * payloads reach the abstract onBindViewHolder, which subclasses implement for non-group rows.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.caeuicore.ItemSelector
import cn.renvofen.caeuicore.album.GroupAdapter
import cn.renvofen.caeuicore.album.SelectionItemView
import cn.renvofen.caeuicore.album.SelectionViewHolder

abstract class SelectionAdapter<D,VH : SelectionViewHolder>(private val event: Event<D>): GroupAdapter<D,SelectionViewHolder>(){

    /**
     * Set in onAttachedToRecyclerView. Both listeners need it to turn the clicked view into an
     * adapter position.
     */
    private var recyclerView:RecyclerView?=null

    /**
     * True while in selection mode. Clicks then toggle selection instead of opening the item, and
     * every bind passes this flag to the holder through onSelectView.
     */
    private var selectView: Boolean = false

    private val selector = ItemSelector<D>(items)

    companion object {
        // Marks a selection-only refresh. The payload bind matches it by toString().
        private const val optSelect= "optSelect"
    }

    /**
     * Clicks are ignored until the adapter is attached, because the position comes from the
     * attached RecyclerView, and while the row has no adapter position (a change not yet laid out).
     */
    private val onItemClick = View.OnClickListener { view ->

        val position = recyclerView?.getChildAdapterPosition(view)
            ?.takeIf { it != RecyclerView.NO_POSITION } ?: return@OnClickListener
        if (selectView) {

            Log.d("123->", "点击")
            if(view is SelectionItemView<*>){

                // The new value is read from isSelected before setItemSelectValue changes it, so
                // the view and the selector flip to the same state.
                view.onSelect(!selector.isSelected(position))
            }
            setItemSelectValue(position,!selector.isSelected(position))
            event.onItemSelectedChange( selector.selectedItemCount())
        } else {
            // Passes the index among non-group items. For example, adapter position 5 with two
            // headers before it gives 3.
            event.onItemClick(getItemPos(position),items[position])

        }
    }

    /**
     * Acts only outside selection mode. It returns true whenever a position is found, so the
     * gesture is consumed even when nothing changes.
     */
    private val onItemLongClick = View.OnLongClickListener { view ->

        val position = recyclerView?.getChildAdapterPosition(view)
            ?.takeIf { it != RecyclerView.NO_POSITION } ?: return@OnLongClickListener false
        if (!selectView) {
            Log.d("123->", "点击")
            if(view is SelectionItemView<*>){

                view.onSelect(true)
            }
            setItemSelectValue(position,true)


            // selectView is not changed here. The mode switches only when setSelectView is called,
            // for example by the host reacting to this event.
            event.onItemSelectionEnable(true)
            event.onItemSelectedChange( selector.selectedItemCount())
        }
        true
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {


        val viewHolder =  super.onCreateViewHolder(parent, viewType)


        // Group header rows get no listeners, so touch can never open or select them.
        if (viewType != GROUP) {
            viewHolder.itemView.setOnClickListener(onItemClick)
            viewHolder.itemView.setOnLongClickListener(onItemLongClick)
        }


        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }


    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        // A full bind sets the base data first, then the selection state and mode. Non-group rows
        // then get the subclass bind with an empty payload, through an unchecked cast to VH.
        val item = items[position]
        holder.bindData(item)
        holder.onSelect(selector.isSelected(position))
        holder.onSelectView(selectView)
        if (getItemViewType(position) != GROUP) {
            onBindViewHolder(holder as VH, position,item,"")
        }
    }


    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int, payloads: MutableList<Any>) {



        // Each payload is handled in turn. optSelect refreshes only the selection state; any other
        // payload goes to the subclass as its string. An empty list falls back to a full bind.
        if (payloads.isNotEmpty()) {

            for (payload in payloads){

                val pt = payload.toString()


                if(pt== optSelect){
                    holder.onSelect(selector.isSelected(position))
                    holder.onSelectView(selectView)
                }else{

                    if (getItemViewType(position) != GROUP) {
                        val item = items[position]
                        onBindViewHolder(holder as VH, position,item,pt)
                    }
                }

            }

        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }


    fun setSelectView(on: Boolean) {
        selectView = on
        // Leaving selection mode clears every selection; entering it keeps any existing one.
        if(!on) {
            selector.reset()
        }
        // Rebinds every row with the selection payload so each holder gets the new mode.
        this@SelectionAdapter.notifyItemRangeChanged(0,itemCount,optSelect)
    }


    fun setItemSelectValue(position: Int, on: Boolean){

        selector.setSelectValue(position,on)
        notifyItemChanged(position, optSelect)

    }

    fun selectAll(){

        selector.selectAll {

            // Group headers are never selected, which keeps the count comparable with
            // itemListSize.
            !isGroupItem(it)
        }
        this@SelectionAdapter.notifyItemRangeChanged(0,itemCount,optSelect)
        event.onItemSelectedChange(selector.selectedItemCount())
    }

    fun unSelectAll(){
        selector.unSelectAll()
        this@SelectionAdapter.notifyItemRangeChanged(0,itemCount,optSelect)
        event.onItemSelectedChange(0)
    }

    /**
     * Subclass hook, called for non-group rows only. payload is "" on a full bind, or the
     * payload's string on a partial bind.
     */
    abstract fun onBindViewHolder(holder:VH,position:Int,item:D,payload: String)


    val selectedItems: List<D>
        get() = selector.getSelectedItems()

    /**
     * Only media items; headers are filtered out, so indexes match the positions passed to
     * onItemClick.
     */
    val itemList: List<D>
        get() = items.filter { !isGroupItem(it) }

    val itemListSize: Int
        get() = items.count{ !isGroupItem(it) }

    // Adapter position minus the group headers that precede it
    private fun getItemPos(position: Int):Int{
        var i = 0
        var n = 0
        // Counts the headers among the first position items. For example, items [header, a, b,
        // header, c] at position 4 give n = 2 and a result of 2.
        for(item in items){
            if(i>=position){
                break
            }
            if(isGroupItem(item)){
                n++
            }
            i++
        }
        return position-n
    }

    fun selectedItemCount() = selector.selectedItemCount()

    /**
     * Callbacks to the host for clicks, selection count changes and requests to enter selection
     * mode.
     */
    interface Event<D>{

        fun onItemSelectedChange(selectedCount:Int)
        fun onItemClick(position:Int, item: D)


        fun onItemSelectionEnable(enable:Boolean)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }
}
