/*
 * Shows a list of ProjectModel ward groups in a RecyclerView and sends row taps to a
 * CallbackAdapterListener. The caller gives data through update() and callbacks through
 * setAdapterListener(). onBindViewHolder fills the shared text fields, then handleStatusView asks
 * ItemLogicCase for an ItemCase and shows that case's panel and click handlers. onViewRecycled
 * hides those panels again, so each bind starts with every case panel hidden.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ProjectModel

class ItemListGroupAdapter(context: Context) :
    RecyclerView.Adapter<ItemListGroupAdapter.ItemListGroupViewHolder>() {

    /**
     * Holds only the row view inflated most recently, so it is overwritten on every
     * onCreateViewHolder call.
     */
    var mView: View? = null
    var listModel: List<ProjectModel>? = null

    private var mContext: Context = context
    /**
     * Stays null until setAdapterListener is called, and each callback uses a safe call, so taps
     * before then do nothing.
     */
    private var listener: CallbackAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListGroupViewHolder {
        mView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false)
        return ItemListGroupViewHolder(mView!!)
    }

    /**
     * Hides the four case panels and clears the row click so a holder reused for a row in another
     * case shows no leftover panel or tap action; binding only ever turns panels on.
     */
    override fun onViewRecycled(holder: ItemListGroupViewHolder) {
        super.onViewRecycled(holder)
        holder.acceptView?.visibility = View.GONE
        holder.requestView?.visibility = View.GONE

        holder.noAcceptView?.visibility = View.GONE
        holder.searchView?.visibility = View.GONE

        holder.itemLayout?.setOnClickListener(null)
    }


    override fun onBindViewHolder(holder: ItemListGroupViewHolder, position: Int) {

        // Rows whose position has no model, including when listModel is null, are left unbound.
        val projectModel: ProjectModel = listModel?.get(position) ?: return

        // The path is split on ">" into a hospital and group parts, e.g. "H>W>R" gives hospital
        // "H" and group name "W>R".
        val groupSplit = projectModel.path?.split(">")?.toTypedArray()

        holder.nameGroupText?.let {
            it.text = "${groupSplit?.get(1)}>${groupSplit?.get(2)}"
        }

        holder.hospitalText?.let {
            it.text = groupSplit?.get(0) ?: ""
        }

        // Starts from the owner's username and swaps in the display name of the member with that
        // username, e.g. owner "jdoe" with member name "J. Doe" shows "J. Doe | ", and without a
        // match it shows "jdoe | ".
        var name: String = projectModel.owner?.username!!
        projectModel.members?.find {
            it.username == name
        }?.name?.let {
            name = it
        }


        holder.nurseCounterText?.let {
            it.text = "${name} | "
        }

        // Fixed label text, the same for every row.
        holder.statusRoomText?.let {
            it.text = "ผู้ดูแลห้อง"
        }

        handleSumUserText(holder, position)

        handleStatusView(holder, projectModel)
    }

    private fun handleSumUserText(
        holder: ItemListGroupViewHolder,
        position: Int
    ) {
        holder.sumUserText?.let {
            val entity = listModel?.get(position)
            // The count comes from ItemLogicCase.sumApproved over this row's members.
            val sum = ItemLogicCase.sumApproved(entity?.members)
            it.text = sum.toString()
        }
    }

    private fun handleStatusView(
        holder: ItemListGroupViewHolder,
        projectModel: ProjectModel
    ) {
        // The row state is chosen from the member list alone, and each branch sets up only its own
        // panel and listeners.
        val case = ItemLogicCase.getCase(projectModel.members)
        when (case) {
            ItemCase.one -> {
                //onNormal
                holder.itemLayout?.let {
                    it.setOnClickListener {
                        listener?.onClick(projectModel.id!!)
                    }
                }

                holder.icQrImg?.setOnClickListener {
                    // Reads the model again at the holder's position at click time, so the QR
                    // callback gets the row shown now rather than the one captured at bind.
                    listener?.onClickQr(listModel?.get(holder.adapterPosition))
                }
            }
            // Adds the waiting-count panel, e.g. a sum of 3 reads "3 พยาบาล", and tapping it opens
            // member requests for this project's id.
            ItemCase.two -> {
                //onNormal + approveCounter
                holder.acceptView?.visibility = View.VISIBLE

                holder.acceptText?.let {
                    val sum = ItemLogicCase.sumWaitingApprove(projectModel.members)
                    it.text = "$sum พยาบาล"
                }

                holder.itemLayout?.let {
                    it.setOnClickListener {
                        listener?.onClick(projectModel.id!!)
                    }
                }

                holder.acceptView?.setOnClickListener {
                    listener?.onClickMemberRequest(projectModel.id!!)
                }
                holder.icQrImg?.setOnClickListener {
                    listener?.onClickQr(listModel?.get(holder.adapterPosition))
                }

            }
            // Accept and reject both report the project path instead of its id.
            ItemCase.three -> {
                holder.requestView?.visibility = View.VISIBLE

                holder.acceptButton?.let {
                    it.setOnClickListener {
                        listener?.onClickAccept(projectModel.path!!)
                    }
                }
                holder.rejectButton?.let {
                    it.setOnClickListener {
                        listener?.onClickReject(projectModel.path!!)
                    }
                }
            }
            // The search panel itself is the join button and passes the path.
            ItemCase.four -> {
                holder.searchView?.visibility = View.VISIBLE

                holder.searchView?.let {
                    it.setOnClickListener {
                        listener?.onClickJoin(projectModel.path!!)
                    }
                }

            }
            // Shows only the waiting panel with a string resource and attaches no click handler.
            ItemCase.five -> {
                holder.noAcceptViewText?.setText(R.string.ward_waiting_approval)
                holder.noAcceptView?.visibility = View.VISIBLE
            }
            // Like case five but with fixed text, and tapping the row still opens the project by
            // id.
            ItemCase.six -> {
                holder.noAcceptViewText?.let {
                    it.text = "กำลังรอตอบรับ"
                }
                holder.noAcceptView?.visibility = View.VISIBLE
                holder.itemLayout?.let {
                    it.setOnClickListener {
                        listener?.onClick(projectModel.id!!)
                    }
                }
            }
        }
    }


    override fun getItemCount(): Int {
        return if (listModel == null) {
            0
        } else {
            listModel!!.size
        }
    }

    /**
     * Replaces the whole list and redraws every row, whatever changed.
     */
    fun update(mode: List<ProjectModel>) {
        this.listModel = mode
        notifyDataSetChanged()
    }

    fun setAdapterListener(listener: CallbackAdapterListener) {
        this.listener = listener
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * handles.
     */
    interface CallbackAdapterListener {
        fun onClick(projectId: String) {

        }

        fun onClickJoin(path: String) {

        }

        fun onClickQr(projectModel: ProjectModel?) {

        }

        fun onClickMemberRequest(projectId: String) {

        }

        fun onClickAccept(path: String) {

        }

        fun onClickReject(path: String) {

        }
    }

    /**
     * Looks up each child view once per holder. sumUserText is never looked up and starts as null.
     */
    class ItemListGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemLayout: ConstraintLayout? = itemView.findViewById<View>(R.id.itemLayout) as ConstraintLayout
        var nameGroupText: TextView? = itemView.findViewById<View>(R.id.NameGroupText) as TextView
        var hospitalText: TextView? = itemView.findViewById<View>(R.id.HospitalText) as TextView
        var nurseCounterText: TextView? = itemView.findViewById<View>(R.id.NurseCounterText) as TextView
        var statusRoomText: TextView? = itemView.findViewById<View>(R.id.StatusRoomText) as TextView
        var sumUserText: TextView? = null
        var acceptView: View? = itemView.findViewById<View>(R.id.AcceptView) as View
        var acceptText: TextView? = itemView.findViewById<View>(R.id.AcceptText) as TextView
        var icQrImg: View? = itemView.findViewById(R.id.icQrImg)
        var requestView: View? = itemView.findViewById<View>(R.id.RequestView) as View
        var noAcceptViewText: TextView? = itemView.findViewById<View>(R.id.NoAcceptViewText) as TextView
        var acceptButton: View? = itemView.findViewById(R.id.acceptButton)
        var rejectButton: View? = itemView.findViewById(R.id.rejectButton)
        var noAcceptView: View? = itemView.findViewById<View>(R.id.NoAcceptView) as View
        var searchView: View? = itemView.findViewById<View>(R.id.SearchView) as View

    }
}
