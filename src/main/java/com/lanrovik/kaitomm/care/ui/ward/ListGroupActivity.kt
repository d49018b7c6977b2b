/*
 * Shows the signed-in user's groups for the current project, split into joined and unjoined lists,
 * and offers group creation, search, and QR sharing or scanning. On create it reads the user's
 * role to decide whether the create button and which first-run tutorial overlay appear, starts the
 * signalling service, and wires the view model and adapters in resetView. Group data flows from
 * WardViewModel.getGroupsByHospital through the listProjectsModel observer into the adapters. It
 * is requested again on resume, on swipe refresh and on each socket user update broadcast received
 * while resumed. Adapter callbacks open the ward list, answer membership requests through the view
 * model, or open the QR dialog, whose scan result returns through onActivityResult.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.chat.SharePreferenceWrapper
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialog.QrDialog
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.SettingFragment
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemCase
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemListGroupAdapter
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemLogicCase
import com.lanrovik.kaitomm.care.ui.ward.wardSearch.WardSearchActivity
import com.lanrovik.kaitomm.care.ui.wardCreate.CreateGroupActivity
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import kotlinx.android.synthetic.main.activity_list_group.*
import org.json.JSONObject
import timber.log.Timber

class ListGroupActivity : AppCompatActivity() {

    private lateinit var wardViewModel: WardViewModel
    private var itemListGroupAdapter: ItemListGroupAdapter? = null
    private var itemUnListGroupAdapter: ItemListGroupAdapter? = null
    private var itemSearchListGroupAdapter: ItemListGroupAdapter? = null
    /**
     * Recomputed on every list emission: set back to true, then cleared by any joined or unjoined
     * project, and passed to showEmptyView.
     */
    private var isEmpty: Boolean = true
    /**
     * Read from the token repository once, at first use in showQRDialog, and kept for the life of
     * the activity.
     */
    private val name by lazy {
        KaitommTokenRepository.getName()
    }
    /**
     * Holds at most one dialog at a time; showQRDialog replaces it and onActivityResult forwards
     * scan text to it.
     */
    private var qrDialog: QrDialog? = null

    /**
     * Only receives while resumed, because it is registered in onResume and unregistered in
     * onPause. An update missed while paused is covered by the reload onResume does anyway.
     */
    private val localBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.e("action: ${intent?.action}")
            when (intent?.action) {
                "action.SOCKET_USER_UPDATED" -> {
                    wardViewModel.getGroupsByHospital()
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_group)
        // Must run before anything reads canCreate: it sets the flag, may re-anchor the layout for
        // the create button and may show the tutorial.
        getUserProfile()
        val setting = supportFragmentManager.beginTransaction()
        setting.replace(R.id.settingLayoutListGroup, SettingFragment())
        setting.commit()
        subNameTextField.text = KaitommTokenRepository.getProject()

        // Sent on every create of this activity with the action string action.START_SOCKET.
        Intent(this, SinkSignallingService::class.java).also {
            it.action = "action.START_SOCKET"
            startService(it)
        }

        // The tutorial back button and both tutorial backgrounds share one action: tapping any of
        // them hides all three, closing whichever overlay showTutorial opened.
        tutorialBackBut.setOnClickListener {
            tutorialBackBut.visibility = View.GONE
            tutorialBackgroundCantCreate.visibility = View.GONE
            tutorialBackgroundCanCreate.visibility = View.GONE
        }

        tutorialBackgroundCanCreate.setOnClickListener {
            tutorialBackBut.visibility = View.GONE
            tutorialBackgroundCantCreate.visibility = View.GONE
            tutorialBackgroundCanCreate.visibility = View.GONE
        }
        tutorialBackgroundCantCreate.setOnClickListener {
            tutorialBackBut.visibility = View.GONE
            tutorialBackgroundCantCreate.visibility = View.GONE
            tutorialBackgroundCanCreate.visibility = View.GONE
        }

        // With isScanFirst the dialog goes straight to its scan action instead of being shown; the
        // scanned text comes back through onActivityResult.
        scanQrButton.setOnClickListener {
            showQRDialog(isScanFirst = true)
        }

        CreateGroupBut.setOnClickListener {
            val i = Intent(this@ListGroupActivity, CreateGroupActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing CreateGroupActivity in the task and
            // finishes anything above it.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }
        // Assigns wardViewModel, so nothing may touch it before this call; the listeners set here
        // only fire after onCreate returns.
        resetView()

        // Focus on the search field hands off to WardSearchActivity. onResume clears that focus,
        // so the next tap gains focus again and reopens search.
        searchViewQuery.setOnQueryTextFocusChangeListener { _, hasFocus ->
            val intent = Intent(this@ListGroupActivity, WardSearchActivity::class.java)
            if (hasFocus) {
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)

            }
        }
        scanQrImg.setOnClickListener {
            showQRDialog(isScanFirst = true)
        }
        // The spinner started by the pull is stopped in the listProjectsModel observer once the
        // new list arrives.
        swipeRefresh.setOnRefreshListener {
            wardViewModel.getGroupsByHospital()
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(localBroadcastReceiver)
    }

    private fun showTutorial() {
        // The flag defaults to true and is written false before the overlay appears, so the
        // tutorial shows only while the stored preference is still unset or true.
        if (SharePreferenceWrapper.getBoolean("firstTime",true)){
            SharePreferenceWrapper.putBoolean("firstTime",false)
            tutorialBackBut.visibility = View.VISIBLE
            tutorialBackBut.bringToFront()
            // Relies on getUserProfile having settled canCreate before calling this method.
            if (canCreate){
                tutorialBackgroundCanCreate.visibility = View.VISIBLE
            }
            else {
                tutorialBackgroundCantCreate.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        searchViewQuery.clearFocus()
        // Reloads groups every time the screen returns, in addition to the load resetView starts
        // during onCreate.
        wardViewModel.getGroupsByHospital()

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(localBroadcastReceiver, IntentFilter().apply {
                addAction("action.SOCKET_USER_UPDATED")
            })

        super.onResume()
    }

    /**
     * Overridden without calling super, so the back button does not close this screen.
     */
    override fun onBackPressed() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ZXing returns null for request codes it did not start. A cancelled scan gives a result
        // with null contents, which is ignored here.
        val result: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents != null) {
                qrDialog?.updateScanResult(result.contents)
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    private fun resetView() {
        // The observer is attached before the first request so the first emission is not missed.
        wardViewModel = ViewModelProvider(this)[WardViewModel::class.java]
        wardViewModel.listProjectsModel.observe(this) {
            val listJoin: ArrayList<ProjectModel> = arrayListOf()
            val listUnJoin: ArrayList<ProjectModel> = arrayListOf()
            val listNotIn: ArrayList<ProjectModel> = arrayListOf()

            // Projects are split by membership case: one, two and six go to the joined list, three
            // and five to the unjoined list, and four to the not-in list. Case four never clears
            // isEmpty, so projects of that case alone show the empty view.
            isEmpty = true
            it.forEach { projectModel ->
                when (ItemLogicCase.getCase(projectModel.members)) {
                    ItemCase.one, ItemCase.two, ItemCase.six -> {
                        isEmpty = false
                        listJoin.add(projectModel)
                    }
                    ItemCase.three, ItemCase.five -> {
                        isEmpty = false
                        listUnJoin.add(projectModel)
                    }
                    ItemCase.four -> {
                        listNotIn.add(projectModel)
                    }
                }
            }

            itemListGroupAdapter?.update(listJoin)
            itemUnListGroupAdapter?.update(listUnJoin)
            itemSearchListGroupAdapter?.update(listNotIn)
            showEmptyView(isEmpty)
            // Stops the pull-to-refresh spinner after every emission, whatever started the load.
            swipeRefresh.isRefreshing = false
        }
        wardViewModel.getGroupsByHospital()
        itemListGroupAdapter = ItemListGroupAdapter(this@ListGroupActivity)
        itemListGroupAdapter?.setAdapterListener(listener)

        // Vertical scrolling is switched off in this list's layout manager; the unjoined list
        // below is set up the same way.
        val joinLayoutManager = object : LinearLayoutManager(
            this@ListGroupActivity,
            LinearLayoutManager.VERTICAL, false
        ) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        joinRecyclerView.layoutManager = joinLayoutManager
        joinRecyclerView.adapter = itemListGroupAdapter


        itemUnListGroupAdapter = ItemListGroupAdapter(this@ListGroupActivity)
        itemUnListGroupAdapter?.setAdapterListener(listener)

        val unJoinedLayoutManager = object : LinearLayoutManager(
            this@ListGroupActivity,
            LinearLayoutManager.VERTICAL, false
        ) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        unJoinedRecyclerView.layoutManager = unJoinedLayoutManager
        unJoinedRecyclerView.adapter = itemUnListGroupAdapter

        // Gets the not-in projects and the shared listener.
        itemSearchListGroupAdapter = ItemListGroupAdapter(this@ListGroupActivity)
        itemSearchListGroupAdapter?.setAdapterListener(listener)
    }

    /**
     * One listener is shared by all three adapters, so a tap behaves the same whichever list it
     * came from.
     */
    private val listener = object : ItemListGroupAdapter.CallbackAdapterListener {
        override fun onClick(projectId: String) {
            val i = Intent(this@ListGroupActivity, WardListActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            i.putExtra(WardListActivity.EXTRA_PROJECT_ID, projectId)
            startActivity(i)
        }

        // Does no more than the interface's default.
        override fun onClickJoin(projectId: String) {
            super.onClickJoin(projectId)

        }

        override fun onClickMemberRequest(projectId: String) {
            val i = Intent(this@ListGroupActivity, WardListActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            i.putExtra(WardListActivity.EXTRA_PROJECT_ID, projectId)
            // Same as onClick but also asks WardListActivity to open on start page 2.
            i.putExtra(WardListActivity.EXTRA_START_PAGE, 2)
            startActivity(i)
        }

        override fun onClickReject(path: String) {
            // Both answers act for the view model's username on the group given by path, not by
            // project id.
            wardViewModel.onDeleteUserInGroup(wardViewModel.username, path)
        }

        override fun onClickAccept(path: String) {
            wardViewModel.onEditUserInGroup(
                this@ListGroupActivity,
                wardViewModel.username,
                path
            )
        }

        override fun onClickQr(projectModel: ProjectModel?) {
            showQRDialog(projectModel = projectModel)
        }

    }

    private fun showEmptyView(status: Boolean) {
        if (status) {
            emptyLayout.visibility = View.VISIBLE
            NameListText.visibility = View.INVISIBLE
            NameListText2.visibility = View.INVISIBLE
        } else {
            emptyLayout.visibility = View.INVISIBLE
            NameListText.visibility = View.VISIBLE
            NameListText2.visibility = View.VISIBLE
        }
    }

    /**
     * The default arguments choose the mode: no project shares the user's own code, a project
     * shares that group's code, and isScanFirst opens scanning directly.
     */
    private fun showQRDialog(projectModel: ProjectModel? = null, isScanFirst: Boolean = false) {
        // A dialog still on screen is dismissed first, so two QR dialogs never stack.
        if (qrDialog?.isShowing == true) {
            qrDialog?.dismiss()
            qrDialog = null
        }

        qrDialog = QrDialog(this)
        qrDialog?.isShowScanQRView = true
        val dataObject = JSONObject()
        Log.d("ListGroup", dataObject.toString())
        // For example, with no project the payload is
        // {"role":"NURSE","name":<name>,"user_id":<username>}; with a project it is
        // {"role":"GROUP","name":<path>,"group_id":<id>}.
        if (projectModel == null) {
            dataObject.put("role", Role.NURSE.name)
            dataObject.put("name", name)
            dataObject.put("user_id", wardViewModel.username)
            qrDialog?.nameText = wardViewModel.username
        } else {
            dataObject.put("role", Role.GROUP.name)
            dataObject.put("name", projectModel.path)
            dataObject.put("group_id", projectModel.id)
            qrDialog?.nameText = projectModel.path
        }
        qrDialog?.updateQr(dataObject)
        if (isScanFirst)
            qrDialog?.onClickScanQr()
        else
            qrDialog?.show()
    }

    /**
     * Called only when canCreate is true. The search field's end is re-anchored to the button's
     * start so the two sit side by side.
     */
    private fun showCreateButton() {
        CreateGroupBut.visibility = View.VISIBLE
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLay)
        constraintSet.connect(
            searchViewQuery.id,
            ConstraintSet.END,
            CreateGroupBut.id,
            ConstraintSet.START
        )
        constraintSet.applyTo(constraintLay)
    }

    companion object {
        /**
         * Shared across instances; each profile check sets it anew for the signed-in user.
         */
        var canCreate = false
    }

    private fun getUserProfile() {
        // Becomes true only if some role resource with id project lists modify in its permissions.
        // For example, project with read and modify enables creation, while project with read
        // alone does not.
        canCreate = false
        val role = KaitommTokenRepository.getUserData().role

        if (role != null) {
            val data = role.resources
            data?.forEach {
                if (it.resourceId == "project") {
                    val permissions = it.permissions
                    if (permissions!!.contains("modify")){
                        canCreate = true
                        System.out.print("This guy can create group la!" + "\n\n\n")
                    }
                }
            }
            if (canCreate){
                showCreateButton()
            }
            // Runs only when the user has a role and after canCreate is final, so the tutorial
            // picks the matching overlay; with a null role neither the create button nor the
            // tutorial appears.
            showTutorial()
        }
    }
}
