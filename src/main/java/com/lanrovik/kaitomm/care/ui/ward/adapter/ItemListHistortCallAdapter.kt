/*
 * Feeds a RecyclerView of call-queue entries and picks a row layout for each one. Entries whose
 * params mark them served get a calling row with a nested horizontal list of participants, and
 * every other entry gets an incoming-call row whose answer and hang-up buttons report back through
 * Listener. Data arrives through update, which swaps in a new list and redraws every row. On a
 * calling row the robot name shows at once as the patient, while the user's name is fetched on an
 * IO coroutine and then added on the main thread.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.enum_.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException

class ItemListHistortCallAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mContext = context
    /**
     * Null counts as zero rows through getItemCount, so the !! lookups in getItemViewType and
     * onBindViewHolder only run once a list has been set.
     */
    var listModel: List<CallQueuesModel>? = null
    /**
     * Robot id whose incoming row should blink on its next bind; it is cleared after that bind, so
     * the blink plays once.
     */
    var callRobotId: String? = null
    var listener: Listener? = null

    companion object {
        /**
         * View-type codes returned by getItemViewType and matched in onCreateViewHolder; any other
         * value throws there.
         */
        private const val TYPE_CALLING = 0
        private const val TYPE_INCOMING_CALL = 1
        private const val TYPE_MISSING_CALL = 2
    }

    /**
     * Main-thread scope that holds the user-name lookups launched from every calling-row bind.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_CALLING -> {
                val view = inflater.inflate(R.layout.item_call_history_calling, parent, false)
                ItemListHistoryCallingViewHolder(view)
            }

            TYPE_INCOMING_CALL -> {
                val view = inflater
                    .inflate(R.layout.item_call_history_incoming_call, parent, false)
                ItemListHistoryIncomingCallViewHolder(view)
            }

            TYPE_MISSING_CALL -> {
                val view =
                    inflater.inflate(R.layout.item_call_history_missing_call, parent, false)
                ItemListHistoryMissingCallViewHolder(view)
            }

            else -> throw Exception("Invalid type")
        }
    }

    /**
     * Only an explicit served == true picks the calling layout; false, null or missing params all
     * fall through to the incoming-call layout.
     */
    override fun getItemViewType(position: Int): Int {
        val callQueuesModel = listModel!![position]
        return if (callQueuesModel.params?.served == true) {
            TYPE_CALLING
        } else {
            TYPE_INCOMING_CALL
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = listModel!![position]

        when (holder) {
            is ItemListHistoryCallingViewHolder -> {
                // Span count 1 with horizontal orientation lays the participants out in one
                // sideways row.
                val layoutManager =
                    GridLayoutManager(mContext, 1, GridLayoutManager.HORIZONTAL, false)
                holder.listItemHistory.layoutManager = layoutManager
                // A fresh nested adapter on every bind means a recycled row drops the names from
                // its previous entry and starts again with only the patient.
                val adapter = ItemListHistoryCallUserAdapter(mContext)
                holder.listItemHistory.adapter = adapter
                // Throws if robotName is null, so a served entry must carry one.
                adapter.addItem(Pair(model.robotName!!, Role.HOSPITAL_PATIENT))
                // Look up the caller's name and add it as the nurse entry
                scope.launch(Dispatchers.IO) {
                    val response = try {
                        // A null username ends the coroutine before any request is made; execute()
                        // blocks, which is why this runs on the IO dispatcher.
                        RemoteManager.getInstance().service.getUser(model.username?: return@launch).execute()
                    } catch (e: IOException) {
                        return@launch
                    }
                    // A cancelled scope, a failed request or a failed response adds nothing, and
                    // the row keeps only the patient.
                    if(isActive && response.isSuccessful) {
                        launch(Dispatchers.Main) {
                            // The nested adapter must be changed on the main thread; a null name
                            // in the body falls back to the fixed label.
                            adapter.addItem(Pair(response.body()!!.name?: "คุณพยาบาล", Role.NURSE))
                        }
                    }
                }
            }

            is ItemListHistoryIncomingCallViewHolder -> {
                holder.messageTextView.text ="${model.robotName}"+ " กำลังโทรเข้ามา..."
                // Both buttons pass the model captured at bind time, not one looked up again when
                // tapped.
                holder.answerCall.setOnClickListener {
                    listener?.onAnswerCall(model)
                }
                holder.hangUpBut.setOnClickListener {
                    listener?.onHangUp(model)
                }
                // Only the row whose robotId matches blinks; clearing the id stops a later rebind
                // from repeating it.
                if(callRobotId == model.robotId) {
                    animate(holder)
                    callRobotId = null
                }
            }
            is ItemListHistoryMissingCallViewHolder -> {
                holder.messageTextView.text = "โทรกลับ " + "${model.robotName}"
                holder.answerCall.setOnClickListener {
                    listener?.onAnswerCall(model)
                }
            }
        }
    }

    private fun animate(holder: RecyclerView.ViewHolder) {
        // Alpha goes 1 → 0 → 1 over 800 ms, starting after a 1000 ms delay, so the row fades out
        // and back once.
        val anim = ObjectAnimator.ofFloat(holder.itemView, View.ALPHA, 1f, 0f, 1f)
        anim.duration = 800
        anim.startDelay = 1000
        anim.start()
    }


    /**
     * Rebinds every visible row, so each calling row starts a new user lookup.
     */
    fun update(mode: List<CallQueuesModel>) {
        listModel = mode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = listModel?.size?:0

    class ItemListHistoryCallingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val statusText: TextView = itemView.findViewById(R.id.statusText)
        val listItemHistory: RecyclerView = itemView.findViewById(R.id.listItemHistory)
    }

    class ItemListHistoryIncomingCallViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageTextView: TextView = view.findViewById(R.id.messageTextView)
        val statusText: TextView = view.findViewById(R.id.statusText)
        val hangUpBut: Button = view.findViewById(R.id.HangUpBut)
        val answerCall: Button = view.findViewById(R.id.AnswerCall)
    }

    class ItemListHistoryMissingCallViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageTextView: TextView = view.findViewById(R.id.messageTextView)
        val statusText: TextView = view.findViewById(R.id.statusText)
        val answerCall: Button = view.findViewById(R.id.AnswerCall)
    }

    /**
     * Callbacks receive the entry of the row whose button was tapped.
     */
    interface Listener {
        fun onAnswerCall(callQueue: CallQueuesModel?)
        fun onHangUp(callQueue: CallQueuesModel?)
    }
}
