/*
 * Shows a group's pending join requests as a one-column list and lets the user approve or remove
 * each member through a confirmation dialog. onCreateView inflates the layout and wires the list,
 * its tap callbacks and the add-member controls. onActivityCreated then embeds a SettingFragment,
 * attaches to the activity-scoped WardViewModel and, on every projectModel update, rebuilds the
 * list and the header path. Approving and removing are both handed back to the view model by
 * member username, and each dialog is kept in a field so a visible one is closed before its
 * replacement opens.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.MemberModel
import com.lanrovik.kaitomm.care.dialog.DeleteDialog
import com.lanrovik.kaitomm.care.dialog.SuccessfullyDialog
import com.lanrovik.kaitomm.care.enum_.Status
import com.lanrovik.kaitomm.care.ui.SettingFragment
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemListJoinGroupAdapter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable

class JoinGroupFragment : Fragment() {
    private lateinit var wardViewModel: WardViewModel
    private var dialogDelete: DeleteDialog? = null
    /**
     * Created in initInstance, which runs from onCreateView before onActivityCreated, so it
     * already exists by the time the projectModel observer updates it.
     */
    var itemListJoinGroupAdapter: ItemListJoinGroupAdapter? = null
    private var dialogSuccessfully: SuccessfullyDialog? = null
    /**
     * Assigned in onCreateView; the observer in onActivityCreated reads it to reach the empty view
     * and the header text.
     */
    lateinit var mView: View

    @SuppressLint("CheckResult")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val fragment = SettingFragment()
        var fm = childFragmentManager
        // Throws if this fragment is not attached to a host.
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.replace(R.id.settingLayoutJoinGroup, fragment)
        fragmentTransaction.commit()


        // Scoped to the activity, so this fragment shares one WardViewModel with others in the
        // same activity. The observers are tied to the view's lifecycle, not the activity's.
        wardViewModel = ViewModelProvider(requireActivity()).get(WardViewModel::class.java)
        wardViewModel.listContacts.observe(viewLifecycleOwner, {
        })
        wardViewModel.projectModel.observe(viewLifecycleOwner, {
            // collect only members whose join request is still pending
            val setMainList = ArrayList<MemberModel>()
            // Iterable.toObservable emits synchronously, so onComplete runs only after every
            // matching member has been added; when members is null the whole chain is skipped and
            // the adapter and empty view keep their previous state.
            it.members?.toObservable()
                ?.filter { filterData ->
                    filterData.status == Status.REQUESTED.lowerCaseName
                }
                ?.subscribeBy(
                    onError = { error ->
                        error.printStackTrace()
                    },
                    onNext = { data ->
                        setMainList.add(data)
                    },
                    onComplete = {
                        itemListJoinGroupAdapter?.update(setMainList)
                        mView.findViewById<TextView>(R.id.emptyView).visibility =
                            if (setMainList.size == 0) View.VISIBLE else View.GONE
                    })


            // show the path without its first segment
            val path = it.path!!
            // For example, "A>B>C" splits into [A, B, C]; subList(1, 3) keeps [B, C], which is
            // shown as "B > C". A path without ">" leaves an empty list, so the header goes blank.
            val subStr = path.split(">")
            val subArrayList: List<String> = subStr.subList(1, subStr.size)

            mView.findViewById<TextView>(R.id.NameTopText).text =
                subArrayList.joinToString(" > ")
            mView.findViewById<TextView>(R.id.NameTopText).textSize = 15f

        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_join_group, container, false)
        initInstance(mView)
        return mView
    }

    private fun initInstance(view: View) {
        view.findViewById<ImageView>(R.id.backImg).setOnClickListener {

            requireActivity().finish()
        }


        // A vertical grid with a span count of 1 lays the items out as a plain single-column list.
        val manager = GridLayoutManager(requireContext(), 1, GridLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.ContactsRv).layoutManager = manager
        itemListJoinGroupAdapter = ItemListJoinGroupAdapter(requireContext())
        // A tap opens the approval dialog and a long press opens the removal dialog; onCallback
        // does nothing on this screen.
        itemListJoinGroupAdapter!!.setAdapterListener(object :
            ItemListJoinGroupAdapter.CallbackAdapterListener {
            override fun onClick(member: MemberModel) {
                showDiaLog(member)
            }

            override fun onLongClick(member: MemberModel) {
                showDiaLogDelete(member)
            }

            override fun onCallback(name: String) {
            }
        })
        view.findViewById<RecyclerView>(R.id.ContactsRv).adapter = itemListJoinGroupAdapter
        // The button and the text beside it trigger the same view-model call.
        view.findViewById<ImageButton>(R.id.AddMemberBut).setOnClickListener {
            wardViewModel.setGroupQrDialog()
        }
        view.findViewById<TextView>(R.id.addMemberText).setOnClickListener {
            wardViewModel.setGroupQrDialog()
        }
    }

    // confirm approving a member's join request
    fun showDiaLog(member: MemberModel) {
        // A dialog that is still showing is dismissed and the field cleared before a new one is
        // created, so the field always refers to the dialog currently on screen.
        if (dialogSuccessfully != null && dialogSuccessfully!!.isShowing) {
            dialogSuccessfully!!.dismiss()
            dialogSuccessfully = null
        }
        // Prefers the member's name and falls back to the username; this is null when both are
        // missing.
        val displayName: String? = member.name ?: member.username

        dialogSuccessfully = SuccessfullyDialog(
            requireActivity(), getString(R.string.approve_topic),
            displayName
        )
        dialogSuccessfully?.setDialogListener(object : SuccessfullyDialog.DialogListenerCallback {
            override fun onConfirm() {
                dialogSuccessfully?.dismiss()
                // The dialog closes first, then the approval is sent with the member's username.
                wardViewModel.onEditUserInGroup(requireContext(), member.username!!)
            }
        })
        dialogSuccessfully!!.show()
    }

    // confirm removing a member from the group
    fun showDiaLogDelete(member: MemberModel) {
        // Same replace-if-showing step as the approval dialog, applied to the removal dialog
        // field.
        if (dialogDelete != null && dialogDelete!!.isShowing) {
            dialogDelete!!.dismiss()
            dialogDelete = null
        }
        val displayName: String? = member.name ?: member.username

        dialogDelete = DeleteDialog(
            requireActivity(), "ลบรายชื่อ",
            displayName
        )
        dialogDelete?.setDialogListener(object : DeleteDialog.DialogListenerCallback {
            override fun onConfirm() {
                dialogDelete?.dismiss()
                // Unlike approval, removal passes only the username and no context.
                wardViewModel.onDeleteUserInGroup(member.username!!)
            }
        })
        dialogDelete!!.show()
    }


}
