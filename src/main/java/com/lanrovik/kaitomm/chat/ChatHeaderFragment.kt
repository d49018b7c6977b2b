/*
 * Fills the header from the ChatViewModel shared with the activity, so values the activity sets
 * show up without the fragment asking for them. The clean-history click calls ChatActivity, so the
 * fragment must be placed in a ChatActivity.
 */
package com.lanrovik.kaitomm.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * The chat screen's header: the room's title (its name when no title is given) and subtitle, back,
 * and cleaning the history where the room allows it.
 */
class ChatHeaderFragment : Fragment() {
    /**
     * Lazy because requireActivity() only works once the fragment is attached; it is first used in
     * onCreateView.
     */
    private val viewModel: ChatViewModel by lazy { ViewModelProvider(requireActivity()).get(ChatViewModel::class.java) }

    companion object {
        fun newInstance() = ChatHeaderFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chat_header, container, false)
        val title = view.findViewById<TextView>(R.id.text_title)
        // A title always wins: a name that arrives after the title is ignored, and a title that
        // arrives later overwrites the name.
        viewModel.roomName.observe(viewLifecycleOwner) { if (viewModel.roomTitle.value == null) title.text = it }
        viewModel.roomTitle.observe(viewLifecycleOwner) { title.text = it }
        viewModel.roomSubTitle.observe(viewLifecycleOwner) { view.findViewById<TextView>(R.id.text_subtitle).text = it }
        val cleanHistory = view.findViewById<View>(R.id.button_clean_history)
        viewModel.enableCleanHistory.observe(viewLifecycleOwner) {
            cleanHistory.visibility = if (it) View.VISIBLE else View.GONE
        }
        cleanHistory.setOnClickListener { (activity as ChatActivity).cleanHistory() }
        view.findViewById<View>(R.id.button_back).setOnClickListener { requireActivity().onBackPressed() }
        return view
    }
}
