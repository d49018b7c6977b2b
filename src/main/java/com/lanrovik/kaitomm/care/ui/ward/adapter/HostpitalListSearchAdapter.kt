/*
 * Shows ProjectModel names as rows inflated from searchbox_select and reports the name of a tapped
 * row to the SearchBoxClickListener passed in. Callers supply data through update, which replaces
 * the whole list and redraws every row. Until update runs, the list is null and the adapter shows
 * no rows.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.ui.SearchBoxClickListener
import timber.log.Timber

class HostpitalListSearchAdapter(private val searchBoxClickListener: SearchBoxClickListener) :
    RecyclerView.Adapter<HostpitalListSearchAdapter.ItemListViewHolder>() {


    var lsitModel: List<ProjectModel>? = null
    var mView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListViewHolder {
        mView = LayoutInflater.from(parent.context)
            .inflate(R.layout.searchbox_select, parent, false)
        return ItemListViewHolder(mView!!)
    }

    override fun onBindViewHolder(holder: ItemListViewHolder, position: Int) {
        // A null list or a null name shows as empty text rather than failing.
        holder.hospitalName?.text = lsitModel?.get(position)?.name ?: ""
        holder.itemView.setOnClickListener {
             // The callback gets only the name string, not the model, and gets an empty string
             // when the name is null.
             searchBoxClickListener.onClickCellListener(lsitModel?.get(position)?.name ?: "")
        }
    }

    fun update(mode: List<ProjectModel>) {
        Timber.e("mode = $mode")
        this.lsitModel = mode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.lsitModel?.size ?: 0
    }

    class ItemListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var hospitalName: TextView? = itemView.findViewById<View>(R.id.hospitalNametext) as TextView
    }
}
