/*
 * Supplies auto-complete suggestions from its own mListData rather than ArrayAdapter's list, which
 * setData replaces wholesale. The filter does no matching: every non-null constraint returns the
 * whole list, and publishResults refreshes or invalidates the view by result count.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable

import java.util.ArrayList

class AutoSuggestAdapter(context: Context, resource: Int) : ArrayAdapter<String>(context, resource), Filterable {
    private val mListData = ArrayList<String>()

    fun setData(list: List<String>) {
        // No notify call here; the list refreshes on the next filter pass.
        mListData.clear()
        mListData.addAll(list)
    }

    override fun getCount() = mListData.size

    override fun getItem(position: Int): String? = mListData[position]

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            if (constraint != null) {
                // Constraint text is ignored, so typing "ab" or "xyz" shows the same suggestions.
                filterResults.values = mListData
                filterResults.count = mListData.size
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            if (results != null && results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    fun getObject(position: Int): String = mListData[position]
}
