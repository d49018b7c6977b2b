/*
 * Shows contacts as item_call rows, each with a name, the time since the last call, and delete,
 * edit and call buttons whose taps go to the optional Listener. update sorts the incoming list and
 * replaces the old one. getItemViewType then sorts each row into the user, active-patient or
 * inactive-patient type, and onBindViewHolder uses that type to pick icons and hide controls. All
 * rows share one layout, so the type changes only what binding shows.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.ContactType
import com.lanrovik.kaitomm.care.data.models.VideoModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class ItemListContactAdapter(private var mContext: Context) :
    RecyclerView.Adapter<ItemListContactAdapter.ItemListContactViewHolder>() {

    var listener: Listener? = null

    /**
     * Taps are ignored while no listener is set. The call button passes only the contact's
     * robotId.
     */
    interface Listener {
        fun onDeleteClick(contact: ContactModel)
        fun onEditClick(contact: ContactModel)
        fun onCallClick(robotId: String?)
    }

    companion object {
    }

    var listModel: List<ContactModel>? = null
    var mView: View? = null

    /**
     * A contact without a robotId is a USER. Otherwise, the active flag of the videos entry keyed
     * "0" decides the type; when that key is absent, the active flag of a new VideoModel("0",
     * false) is used. Contacts with a robotId need a non-null videos map.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            listModel!![position].robotId == null -> {
                ContactType.USER.ordinal
            }
            listModel!![position].videos!!["0"]?.active ?: VideoModel("0", false).active -> {
                ContactType.ACTIVE_PATIENT.ordinal
            }
            else -> {
                ContactType.INACTIVE_PATIENT.ordinal
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListContactViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_call, parent, false)
        return ItemListContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemListContactViewHolder, position: Int) {
        val model = listModel!![position]
        var dateDisplay: CharSequence? = null

        //logic time
        if (model.lastCallTime != null) {
            val date = model.lastCallTime
            // The Z in the pattern is a quoted literal and is not read as a zone, so setting GMT
            // makes the digits count as UTC. Text in any other shape makes parse throw.
            val format =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            format.timeZone = TimeZone.getTimeZone("GMT")
            val d = format.parse(date)
            val milliSecond: Long? = d?.time
            dateDisplay = if (milliSecond == null) {
                ""
            } else {
                // Gives an abbreviated span relative to now at minute resolution, so a call made
                // 90 seconds ago reads as one minute ago.
                DateUtils.getRelativeTimeSpanString(
                    milliSecond,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )
            }
        }

        holder.tvNameRoom.text = model.name ?: ""
        holder.timeText.text = dateDisplay ?: ""

        holder.deleteImg.setOnClickListener {
            listener?.onDeleteClick(model)
        }
        holder.editImg.setOnClickListener {
            listener?.onEditClick(model)
        }
        holder.iconCall.setOnClickListener {
            listener?.onCallClick(model.robotId)
        }

        // RecyclerView pools holders by view type, so views hidden for USER rows are reused only
        // for other USER rows. Active patients keep the layout's default signal icon.
        if (holder.itemViewType == ContactType.INACTIVE_PATIENT.ordinal) {
            holder.signalStrength.setImageResource(R.drawable.ic_signal_weak)
        } else if (holder.itemViewType == ContactType.USER.ordinal) {
            holder.signalStrength.visibility = View.GONE
            holder.iconCall.visibility = View.GONE
            holder.editImg.visibility = View.GONE
            holder.deleteImg.visibility = View.GONE

            holder.icImg.setImageResource(R.drawable.ic_nurse_icon)
        }

        // Labels the row whose name matches the stored name. Both branches set visibility, so a
        // recycled row never keeps the label by mistake.
        if (KaitommTokenRepository.getName() == model.name) {
            holder.meText.text = "เครื่องฉัน"
            holder.meText.visibility = View.VISIBLE
        } else {
            holder.meText.visibility = View.GONE
        }

    }

    /**
     * Robot contacts come first and users follow, with each group ordered by case-sensitive name
     * comparison. For example, users B and A and robots Z and A become robot A, robot Z, user A,
     * user B. Every name must be non-null.
     */
    fun update(mode: List<ContactModel>) {
        // sort list
        val sortedList =
            mode.sortedWith { model1, model2 ->
                when {
                    model1.robotId != null && model2.robotId != null
                    -> {
                        model1.name!!.compareTo(model2.name!!)
                    }
                    model1.robotId != null && model2.robotId == null
                    -> {
                        -1
                    }
                    model1.robotId == null && model2.robotId != null
                    -> {
                        1
                    }
                    else
                    -> {
                        model1.name!!.compareTo(model2.name!!)
                    }
                }
            }
        this.listModel = sortedList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.listModel?.size ?: 0
    }

    open class ItemListContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNameRoom: TextView = itemView.findViewById(R.id.tvNameRoom)
        val timeText: TextView = itemView.findViewById(R.id.timeText)
        val deleteImg: ImageView = itemView.findViewById(R.id.deleteImg)
        val editImg: ImageView = itemView.findViewById(R.id.editImg)
        val iconCall: ImageView = itemView.findViewById(R.id.iconCall)
        val signalStrength: ImageView = itemView.findViewById(R.id.signalStrength)
        val icImg: ImageView = itemView.findViewById(R.id.icItem)
        val meText: TextView = itemView.findViewById(R.id.meText)
    }
}
