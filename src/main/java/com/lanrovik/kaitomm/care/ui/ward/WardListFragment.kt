/*
 * Drives a screen with two grids fed by a WardViewModel shared with the host activity: contacts,
 * narrowed by a search box, and queued calls. Observers bound to viewLifecycleOwner push each new
 * list into the adapters. The projectModel observer sets the subtitle, calls getRobotList and
 * getQueuesCall, and stops the swipe-refresh spinner. While the fragment is resumed, a local
 * broadcast receiver turns socket events into reloads or an automatic call join. Adapter callbacks
 * send Retrofit requests to queue, join or complete a call, and a successful join opens the video
 * call activity.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallJoinModel
import com.lanrovik.kaitomm.care.data.models.CallModel
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.dialog.DeleteDialog
import com.lanrovik.kaitomm.care.dialog.DetailDialog
import com.lanrovik.kaitomm.care.ui.SettingFragment
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemListContactAdapter
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemListHistortCallAdapter
import com.lanrovik.kaitomm.care.webrtc.sink.SinkVideoTelephonyActivity
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Implements both adapter listener interfaces, so item actions in either grid come back to the
 * override methods at the end of this class.
 */
class WardListFragment : Fragment(), ItemListContactAdapter.Listener, ItemListHistortCallAdapter.Listener {
    /**
     * Matched by filterContact as a case-sensitive substring; the empty start value matches every
     * contact whose name or robotId is non-null.
     */
    var searchContactText: String = ""
    /**
     * Created in initInstance during onCreateView, so callers reach it with safe calls.
     */
    var itemListContactAdapter: ItemListContactAdapter? = null
    var itemListHistoryCallAdapter: ItemListHistortCallAdapter? = null
    /**
     * Assigned in onCreateView; the projectModel observer reads it to set the subtitle.
     */
    private lateinit var mView: View
    lateinit var wardViewModel: WardViewModel
    private var patientDetailDialog: DetailDialog? = null
    private var dialogDelete: DeleteDialog? = null
    private val gson: Gson by lazy { Gson() }
    /**
     * Kept as one instance so that onContactChanged can register the very same observer again;
     * each list is filtered by the current search text before it reaches the adapter.
     */
    private val contactsObserver = Observer<ArrayList<ContactModel>> {
        itemListContactAdapter?.update(filterContact(it))
    }


    /**
     * Runs after onCreateView, so mView and both adapters exist before any observer fires. The
     * ViewModelProvider is scoped to the activity, so the view model and its LiveData outlive this
     * fragment's view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        wardViewModel = ViewModelProvider(requireActivity()).get(WardViewModel::class.java)

        // These observers are bound to this fragment's view, so they stop when the view is
        // destroyed and are made anew with it.
        wardViewModel.listContacts.observe(viewLifecycleOwner, contactsObserver)
        wardViewModel.listCallQueuesModel.observe(
                viewLifecycleOwner,
                {
                    // The adapter gets callRobotId, which is then cleared, so it applies to this
                    // one list update only; later updates see null unless the view model sets it
                    // again.
                    itemListHistoryCallAdapter?.callRobotId = wardViewModel.callRobotId
                    wardViewModel.callRobotId = null
                    itemListHistoryCallAdapter?.update(it)
                }
        )

        wardViewModel.projectModel.observe(
                viewLifecycleOwner,
                {
                    // Drops the first segment of the path. For example, "A>B>C" splits into [A, B,
                    // C], and subList(1, 3) shows "B > C". A path with no '>' leaves an empty
                    // subtitle.
                    val path = it.path!!.split(">")
                    mView.findViewById<TextView>(R.id.subNameText).text =
                            path.subList(1, path.size).joinToString(" > ")
                    mView.findViewById<TextView>(R.id.subNameText).textSize = 15f
                    wardViewModel.getRobotList()
                    wardViewModel.getQueuesCall()
                    // Ends a pull-to-refresh started in initInstance; the spinner is cleared
                    // nowhere else in this class.
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.isRefreshing =
                            false
                }
        )

        // Lets the view model ask the fragment to attach the contacts observer again when contacts
        // change.
        wardViewModel.setContactInterface(object : WardViewModel.ContactInterface {
            override fun onContactChanged() {
                try {
                    // The same observer is registered again, which adds none while the view
                    // lives. viewLifecycleOwner throws IllegalStateException when the fragment has
                    // no view, which is only logged here.
                    wardViewModel.listContacts.observe(viewLifecycleOwner, contactsObserver)
                } catch (e: IllegalStateException) {
                    Timber.w(e)
                }
            }
        })

        //Set fragment in Inner Fragment containers
        childFragmentManager.beginTransaction()
                .replace(R.id.settingLayoutWardList, SettingFragment()).commit()
    }

    /**
     * Only inflates the layout and wires listeners; the view model is bound later in
     * onActivityCreated.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_ward_list, container, false)
        initInstance(mView)

        return mView
    }

    /**
     * Registered only between onResume and onPause, so socket events that arrive while the
     * fragment is not resumed are not handled here.
     */
    private val localBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.e("action: ${intent?.action}")

            when (intent?.action) {
                "action.SOCKET_REQUESTED" -> {
                    // A missing extra becomes "{}", which parses to a model with a null event, so
                    // it falls through to a queue reload.
                    val message = intent.getStringExtra("message") ?: "{}"

                    val callQueuesModel = gson.fromJson(message, CallQueuesModel::class.java)
                    // Auto-joins only when the event is "call", a jobId is present and
                    // params.force equals the current username. Because && short-circuits, params
                    // is dereferenced only after the first two tests pass; any other message just
                    // reloads the queue.
                    if (callQueuesModel.event == "call" && callQueuesModel.jobId != null &&
                            callQueuesModel.params!!.force == wardViewModel.username) {
                        onAnswerCall(callQueuesModel)
                    } else {
                        wardViewModel.getQueuesCall()
                    }
                }
                "action.SOCKET_REFRESH" -> {
                    wardViewModel.getRobotList()
                }
                "action.SOCKET_REGISTERED" -> {
                    val message = intent.getStringExtra("message")!!
                    val json = JSONObject(message)

                    // The robot list is reloaded only when the registered robotId belongs to a
                    // contact already in the current list; unknown robots are ignored.
                    val robotId = json.getString("robotId")
                    wardViewModel.listContacts.value?.firstOrNull { contact ->
                        contact.robotId == robotId
                    }?.let {
                        wardViewModel.getRobotList()
                    }
                }
            }
        }
    }

    /**
     * Registers the receiver for the three socket actions it handles; onPause must unregister the
     * same instance.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                localBroadcastReceiver, IntentFilter().apply {
            addAction("action.SOCKET_REQUESTED")
            addAction("action.SOCKET_REFRESH")
            addAction("action.SOCKET_REGISTERED")
        })
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(localBroadcastReceiver)
    }

    /**
     * Takes the freshly inflated view as a parameter because it runs inside onCreateView;
     * wardViewModel is used only inside listeners, which fire after onActivityCreated has set it.
     */
    private fun initInstance(mView: View) {
        mView.findViewById<ImageView>(R.id.backImg).setOnClickListener {
            // stop this activity
            requireActivity().finish()
        }

        // Contacts are laid out three per row and call history two per row.
        val contactsLayoutManager = GridLayoutManager(requireContext(), 3)
        val callHistoryLayoutManager = GridLayoutManager(requireContext(), 2)

        mView.findViewById<RecyclerView>(R.id.ContactsRv).layoutManager = contactsLayoutManager
        itemListContactAdapter = ItemListContactAdapter(requireContext())
        itemListContactAdapter!!.listener = this
        mView.findViewById<RecyclerView>(R.id.ContactsRv).adapter = itemListContactAdapter

        mView.findViewById<RecyclerView>(R.id.CallHistoryRv).layoutManager =
                callHistoryLayoutManager

        itemListHistoryCallAdapter = ItemListHistortCallAdapter(requireContext())
        itemListHistoryCallAdapter!!.listener = this
        mView.findViewById<RecyclerView>(R.id.CallHistoryRv).adapter = itemListHistoryCallAdapter

        mView.findViewById<ImageButton>(R.id.AddMemberBut).setOnClickListener {
            wardViewModel.setGroupQrDialog()
        }

        // The add-member button and its label both open the same group QR dialog.
        mView.findViewById<TextView>(R.id.addMemberText).setOnClickListener {
            wardViewModel.setGroupQrDialog()
        }

        mView.findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object :
                TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is stored first so that the contacts observer also filters with it; if
                // no list has loaded yet, only the stored text changes.
                searchContactText = s.toString()
                wardViewModel.listContacts.value?.let {
                    itemListContactAdapter?.update(filterContact(it))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Pulling calls getGroupById; the spinner stops in the projectModel observer.
        mView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            wardViewModel.getGroupById()
        }
    }

    /**
     * Keeps contacts whose name or robotId contains the search text. For example, searching "ab"
     * keeps name "Cab", and also keeps a contact with a null name and robotId "xab1".
     */
    private fun filterContact(contactModels: List<ContactModel>): List<ContactModel> {
        return contactModels.filter { model ->
            model.name?.contains(searchContactText) == true || model.robotId?.contains(
                    searchContactText
            ) == true
        }
    }

    /**
     * A delete dialog that is still showing is dismissed first, so at most one is open. The local
     * val shadows the field, which is assigned after show(), so the field is set by the time
     * onConfirm runs.
     */
    private fun showDiaLogDelete(contact: ContactModel) {
        if (dialogDelete != null && dialogDelete!!.isShowing) {
            dialogDelete!!.dismiss()
            dialogDelete = null
        }
        val dialogDelete = DeleteDialog(requireActivity(), "ลบรายชื่อ", contact.name)
        dialogDelete.setDialogListener(object : DeleteDialog.DialogListenerCallback {
            override fun onConfirm() {
                // The list is reloaded through the callback passed to removeRobotFromProject,
                // while the dialog closes at once without waiting for the result.
                wardViewModel.removeRobotFromProject(
                        contact.robotId!!,
                        { wardViewModel.getRobotList() }
                )
                this@WardListFragment.dialogDelete?.dismiss()
                this@WardListFragment.dialogDelete = null
            }
        })
        dialogDelete.show()
        this.dialogDelete = dialogDelete
    }

    /**
     * Same single-dialog rule as the delete dialog. On confirm, only the name is sent, wrapped in
     * a new ContactModel, and the robot list is reloaded through the callback.
     */
    private fun showPatientDiaLog(contact: ContactModel) {
        if (patientDetailDialog != null && patientDetailDialog!!.isShowing) {
            patientDetailDialog!!.dismiss()
            patientDetailDialog = null
        }
        val dialog = DetailDialog(requireContext(), true)
        dialog.topic = "แก้ไขชื่อเครื่องลูก"
        dialog.field1 = "ชื่อเรียก"
        dialog.edit1 = contact.name
        dialog.dialogView!!.findViewById<Button>(R.id.ConfirmBtn).text = "ตกลง"
        dialog.setDialogListener(object : DetailDialog.DialogListenerCallback {
            override fun onConfirm(dialog: DetailDialog, name: String, descriptionText: String) {
                wardViewModel.updateRobot(
                        contact.robotId!!,
                        ContactModel(name = name),
                        { wardViewModel.getRobotList() }
                )
                this@WardListFragment.patientDetailDialog?.dismiss()
                this@WardListFragment.patientDetailDialog = null
            }
        })
        dialog.updateDialogContent(false)
        dialog.show()
        patientDetailDialog = dialog
    }

    /**
     * Queues a call to the robot for the current user; the response is only logged, and this
     * method changes no UI.
     */
    override fun onCallClick(robotId: String?) {
        RemoteManager.getInstance().service.onQueuesCall(
                CallModel(
                        robotId,
                        wardViewModel.username
                )
        ).enqueue(object : Callback<CallQueuesModel> {
            override fun onFailure(call: Call<CallQueuesModel>, t: Throwable) {
                Timber.e(t.toString())
            }

            override fun onResponse(call: Call<CallQueuesModel>, response: Response<CallQueuesModel>) {
                Timber.w("jobId: ${response.body()?.jobId}")
            }
        })
    }

    override fun onDeleteClick(contact: ContactModel) {
        showDiaLogDelete(contact)
    }

    override fun onEditClick(contact: ContactModel) {
        showPatientDiaLog(contact)
    }

    /**
     * Reached from a contact tap in the adapter or from a matching socket broadcast. It joins the
     * queued job for the current user and opens the video activity only on a successful response.
     */
    override fun onAnswerCall(callQueue: CallQueuesModel?) {
        RemoteManager.getInstance().service.onQueuesCallJoin(
                CallJoinModel(
                        callQueue?.jobId,
                        wardViewModel.username
                )
        ).enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Timber.e(t.toString())
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    Timber.w(response.body())
                    // The response can arrive after the fragment has been detached, and
                    // startActivity would then fail, so the launch is skipped.
                    if (!isAdded) return
                    startActivity(
                            Intent(context, SinkVideoTelephonyActivity::class.java).apply {
                                putExtra("jobId", callQueue?.jobId)
                                putExtra(SinkVideoTelephonyActivity.EXTRA_ROBOT_ID, callQueue?.robotId)
                                // The robot name is passed under the "roomNo" key.
                                putExtra("roomNo", callQueue?.robotName)
                            }
                    )
                } else {
                    Timber.e("n/a")
                }
            }
        })
    }

    /**
     * Marks the queued job complete for the current user; the result is only logged, and the list
     * is not reloaded here.
     */
    override fun onHangUp(callQueue: CallQueuesModel?) {
        RemoteManager.getInstance().service.onQueuesCallComplete(
                CallJoinModel(
                        callQueue?.jobId,
                        wardViewModel.username
                )
        ).enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Timber.e(t.toString())
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                Timber.w(response.body())
            }
        })
    }
}
