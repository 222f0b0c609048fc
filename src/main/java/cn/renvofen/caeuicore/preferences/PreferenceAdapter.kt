/*
 * Binds a list of preferences to a RecyclerView, with one PreferenceView per row. On submitList it
 * puts its own listener on every item. That listener redraws all rows when a change is a restore
 * and passes any other change on to the event given at construction. setupPreferences sets up a
 * linear layout with full-width rows, creates the adapter and attaches it.
 */
package cn.renvofen.caeuicore.preferences

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.caeuicore.preferences.widget.PreferenceView

class PreferenceAdapter(
    private val event: Preference.PreferenceChangeEvent? = null
) : RecyclerView.Adapter<PreferenceAdapter.ViewHolder>() {

    var data: List<Preference> = emptyList()
        private set
    /**
     * cancel is true when an item rolls back through restore(). Rows are then rebound to show the
     * old values, and nothing is reported upward.
     */
    private val changeEvent = object : Preference.PreferenceChangeEvent {
        override fun onPreferenceChange(preference: Preference, cancel: Boolean) {
            if (cancel) {
                notifyDataSetChanged()
            } else
                event?.onPreferenceChange(preference, cancel)
        }
    }

    /**
     * Returns the first item with a matching key, or null; a later duplicate is never found.
     */
    fun findPreference(key: String): Preference? = data.find {
        return@find it.key == key
    }

    /**
     * Does nothing if no item has the key.
     */
    fun setPreferenceEnable(key: String, enable: Boolean) {
        data.find {
            return@find it.key == key
        }?.let {
            it.enable = enable
            notifyDataSetChanged()
        }
    }

    /**
     * Changes reach event only for lists passed here, because this loop replaces each item's
     * changeEvent.
     */
    fun submitList(list: List<Preference>) {
        data = list
        for (preference in data) {
            preference.changeEvent = changeEvent
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(parent.context)

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.preference = data[position]
    }

    class ViewHolder(context: Context) : RecyclerView.ViewHolder(PreferenceView(context)) {
        val view = itemView as PreferenceView
    }
}

fun RecyclerView.setupPreferences(event: Preference.PreferenceChangeEvent): PreferenceAdapter {
    layoutManager = object : LinearLayoutManager(context) {
        // Rows default to full width and their own content height.
        override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
            return RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }
    return PreferenceAdapter(event).also {
        adapter = it
    }
}
