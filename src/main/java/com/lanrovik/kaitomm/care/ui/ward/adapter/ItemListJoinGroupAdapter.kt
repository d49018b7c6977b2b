/*
 * Shows a list of group members as rows inflated from item_join and forwards taps on a row's icons
 * to a listener. update swaps in a new list and redraws every row. Each bind fills in the name and
 * shows the tick and waiting text only for members whose username equals their actor. The tick and
 * delete taps look up the member at click time and pass it to the listener set through
 * setAdapterListener; with no listener set, taps do nothing.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.MemberModel

class ItemListJoinGroupAdapter(context: Context) :
    RecyclerView.Adapter<ItemListJoinGroupAdapter.ItemListJoinGroupViewHolder>() {
    private var mContext = context
    var listModel: List<MemberModel>? = null
    private var listener: CallbackAdapterListener? = null
    var mView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListJoinGroupViewHolder {
        mView = LayoutInflater.from(parent.context).inflate(R.layout.item_join, parent, false)
        return ItemListJoinGroupViewHolder(mView!!)
    }

    override fun onBindViewHolder(holder: ItemListJoinGroupViewHolder, position: Int) {
        // getItemCount returns 0 while listModel is null, so rows are only bound after update has
        // given a list.
        val model = listModel!![position]

        // Falls back to the username when name is null, e.g. name null and username "u1" shows
        // "u1".
        holder.tvNameRoom?.text =
            model.name
                ?: listModel?.get(position)?.username
        if (model.username == model.actor) {// member asked to join by themselves: show the tick and the waiting text
            holder.iconTick!!.setOnClickListener {
                // Reads adapterPosition when the tap happens rather than the bound position, so
                // the callback gets the row's current member after the list has shifted.
                listener?.onClick(listModel?.get(holder.adapterPosition) ?: return@setOnClickListener)
            }
            holder.iconTick!!.visibility = View.VISIBLE
            holder.waitingText!!.visibility = View.VISIBLE
        } else {
            // Both branches set visibility because holders are reused; without this a recycled row
            // that once showed the tick would keep showing it.
            holder.iconTick!!.visibility = View.GONE
            holder.waitingText!!.visibility = View.GONE
        }

        holder.itemLayout?.setOnLongClickListener {
            true //consume event so we do not pass to onClick
        }
        holder.deleteImg?.setOnClickListener {
            // The delete icon reports through onLongClick, not onClick.
            listener?.onLongClick(listModel?.get(holder.adapterPosition) ?: return@setOnClickListener)
        }
    }

    /**
     * Replaces the whole list reference and redraws all rows, with no per-item diff.
     */
    fun update(mode: List<MemberModel>) {
        listModel = mode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listModel?.size ?: 0
    }

    interface CallbackAdapterListener {
        fun onClick(member: MemberModel)
        fun onCallback(name: String)
        fun onLongClick(member: MemberModel)
    }

    fun setAdapterListener(listener: CallbackAdapterListener) {
        this.listener = listener
    }

    class ItemListJoinGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemLayout: ConstraintLayout? = itemView.findViewById<View>(R.id.itemLayout) as ConstraintLayout
        var tvNameRoom: TextView? = itemView.findViewById<View>(R.id.tvNameRoom) as TextView
        var deleteImg: ImageView? = itemView.findViewById<View>(R.id.deleteImg) as ImageView
        var iconTick: View? = itemView.findViewById(R.id.iconTick)
        var waitingText: TextView? = itemView.findViewById(R.id.waitingText)
    }
}
