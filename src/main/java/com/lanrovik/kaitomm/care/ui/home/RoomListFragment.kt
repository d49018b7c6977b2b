/*
 * Lists the rooms from the activity-scoped HomeViewModel and lets each row open its chat, call the
 * room or remove it. The adapter keeps no copy of its own: it reads the ViewModel's rooms and
 * subscriptions on every count and bind, and both observers just redraw. A subscription matching
 * the room's path decides both the status text and whether chat works.
 */
package com.lanrovik.kaitomm.care.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.enum_.CallState
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.chat.ChatActivity
import com.lanrovik.kaitomm.chat.rocketchat.models.Subscription
import timber.log.Timber

/**
 * The rooms (care groups) of the home patient, from the activity's HomeViewModel. A room's chat
 * is the subscription whose custom fields name the room's path.
 */
class RoomListFragment : Fragment() {

    private lateinit var viewModel: HomeViewModel
    /**
     * Created with the fragment; it reads viewModel only when the list counts or binds rows.
     */
    private val adapter = RoomAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_room_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.list_room)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        // Scoped to the activity, so this fragment shares its lists and call state with
        // HomeActivity.
        viewModel = ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
        // Both lists feed every row, so a change to either redraws all of them. viewLifecycleOwner
        // drops these observers when the view is destroyed, so returning to the fragment adds no
        // duplicates.
        viewModel.rooms.observe(viewLifecycleOwner) { adapter.notifyDataSetChanged() }
        viewModel.subscriptions.observe(viewLifecycleOwner) { adapter.notifyDataSetChanged() }
        viewModel.getRoomList()
    }

    /**
     * Gives the first subscription whose projectPart equals the room's path, or null when
     * subscriptions have not arrived or none matches.
     */
    private fun subscriptionOf(room: ProjectModel): Subscription? =
        viewModel.subscriptions.value?.firstOrNull { it?.customFields?.projectPart == room.path }

    private fun openChat(room: ProjectModel) {
        // With no matching chat nothing happens; the row's chat button is disabled in that case
        // anyway.
        val chatRoomId = subscriptionOf(room)?.roomId ?: return
        startActivity(
            Intent(requireContext(), ChatActivity::class.java)
                .putExtra(ChatActivity.EXTRA_ROOM_ID, chatRoomId)
                .putExtra(ChatActivity.EXTRA_ROOM_NAME, room.displayName)
                .putExtra(ChatActivity.EXTRA_ENABLE_CLEAN_HISTORY, true)
        )
    }

    /**
     * Asks the room's nurses for a call. HomeActivity starts the call screen when one answers.
     */
    private fun callRoom(room: ProjectModel) {
        Timber.i("[RoomListFragment] call ${room.path}")
        // State and project go into the shared ViewModel before the request leaves, so the
        // activity can read them.
        viewModel.updateCallState(CallState.REQUESTING)
        viewModel.updateSelectedProject(room.path)
        val intent = Intent(requireContext(), SourceSignallingService::class.java)
        intent.action = "action.REQUEST"
        intent.putExtra("project", room.path)
        // startService creates the service if it is not running and hands it the intent carrying
        // the action and the room path.
        requireContext().startService(intent)
        DialogManager.getInstance().showRequestCallDialog(
            requireContext(),
            room.displayName,
            object : DialogManager.DialogCallingCallback {
                // This assumes the host is HomeActivity; any other host throws ClassCastException
                // here.
                override fun onReject() {
                    (activity as HomeActivity).cancelSignal()
                }

                override fun onAccept() {
                }
            }
        )
    }

    private fun removeRoom(room: ProjectModel) {
        DialogManager.getInstance().showRemoveDialog(
            requireContext(),
            room.displayName,
            callback = object : DialogManager.DialogCallback {
                override fun onSuccess() {
                    viewModel.removeRoom(room)
                }

                override fun onCancel() {
                }
            }
        )
    }

    inner class RoomAdapter : RecyclerView.Adapter<RoomAdapter.Holder>() {

        /**
         * Recomputed on each read, dropping null entries. Before the first value arrives it is
         * empty, so the list shows no rows.
         */
        private val rooms get() = viewModel.rooms.value?.filterNotNull() ?: listOf()

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.text_room_name)
            val status: TextView = view.findViewById(R.id.text_room_status)
            val chat: Button = view.findViewById(R.id.button_chat)
            val call: Button = view.findViewById(R.id.button_call)
            val remove: View = view.findViewById(R.id.button_remove)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_room, parent, false))

        override fun getItemCount() = rooms.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val room = rooms[position]
            val subscription = subscriptionOf(room)
            holder.name.text = room.displayName
            // A room that the nurses have not approved yet shows its status and has no chat.
            holder.status.text = subscription?.let { getString(R.string.room_unread, it.unread ?: 0) } ?: room.status
            holder.chat.isEnabled = subscription != null
            // Listeners are set on every bind because holders are reused, so each click must
            // capture this row's room.
            holder.chat.setOnClickListener { openChat(room) }
            holder.call.setOnClickListener { callRoom(room) }
            holder.remove.setOnClickListener { removeRoom(room) }
        }
    }

    companion object {
        fun newInstance(): RoomListFragment {
            return RoomListFragment()
        }
    }
}
