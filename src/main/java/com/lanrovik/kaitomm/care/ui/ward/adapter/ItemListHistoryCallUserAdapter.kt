/*
 * Lists name and role pairs, each shown with an icon chosen by its role. Entries come either one
 * at a time through addItem, which notifies only the new position, or all at once through update,
 * which replaces the contents and redraws everything.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.enum_.Role

class ItemListHistoryCallUserAdapter(context: Context) : RecyclerView.Adapter<ItemListHistoryCallUserAdapter.ItemListHistortCallUserViewHolder>() {
    private val mContext = context
    /**
     * Backing list; addItem appends to it and update refills it in place instead of replacing the
     * reference.
     */
    var nameList = mutableListOf<Pair<String, Role>>()
    /**
     * Holds the most recently inflated row view; each onCreateViewHolder overwrites it.
     */
    var mView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListHistortCallUserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_history, parent, false)
        mView = view
        return ItemListHistortCallUserViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemListHistortCallUserViewHolder, position: Int) {
        holder.nameText.text = nameList[position].first
        val role = nameList[position].second
        // Nurse and doctor get the profile icon, both patient roles get the cart icon, and any
        // other Role throws during bind.
        val resId = when(role) {
            Role.NURSE, Role.DOCTOR ->  R.drawable.ic_profile
            Role.HOSPITAL_PATIENT, Role.HOME_PATIENT -> R.drawable.ic_cart
            else -> throw Exception("Unexpected role")
        }
        holder.iconImg.setImageResource(resId)
    }

    override fun getItemCount(): Int  = nameList.size

    fun addItem(item: Pair<String, Role>) {
        nameList.add(item)
        // The new item's index is size-1; adding a second name notifies position 1.
        notifyItemInserted(nameList.size-1)
    }

    fun update(nameList:List<Pair<String, Role>>) {
        this.nameList.clear()
        this.nameList.addAll(nameList)
        notifyDataSetChanged()
    }

    class ItemListHistortCallUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val iconImg: ImageView = itemView.findViewById(R.id.iconImg)
    }
}
