/*
 * Exercises WardListActivity, the screen of one group with its profile, list and pending tabs,
 * against the stub server and a running nurse signalling service. setUp signs a nurse in and
 * builds a ward with approved and requested members and one bedside device record. It also starts
 * SinkSignallingService, so queue events reach the screen and the tests as local broadcasts.
 * openWard starts the activity for a group path and start page, and tab picks a tab's view by
 * fragment type. The tests rename, call and remove the device and answer and hang up queued calls.
 * They also approve and remove requests, add members from scanned QR codes, and check the tabs
 * cope with an offline load, new requests and a detached view.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.google.zxing.client.android.Intents
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallJoinModel
import com.lanrovik.kaitomm.care.data.models.CallModel
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.group
import com.lanrovik.kaitomm.care.ui.join
import com.lanrovik.kaitomm.care.ui.nurse
import com.lanrovik.kaitomm.care.ui.row
import com.lanrovik.kaitomm.care.ui.signIn
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemListHistortCallAdapter
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import com.lanrovik.kaitomm.care.webrtc.sink.SinkVideoTelephonyActivity
import com.lanrovik.kaitomm.care.localBroadcasts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubState

@RunWith(RobolectricTestRunner::class)
class WardTest {
    private val me = "0811111111"
    private val other = "0822222222"
    /**
     * Robot id under which the device record is kept and its calls are queued.
     */
    private val device = "aabbccddeeff"
    private val ward = "Kaitomm Hospital>Internal Medicine>Ward 5"
    private lateinit var server: StubState
    private lateinit var sink: SinkSignallingService

    @Before
    fun setUp() {
        server = startServers()
        server.nurse(other, "Malee")
        server.nurse("0833333333", "Ploy")
        server.signIn(me, "Nida")
        // The third member stays requested, so the pending tab has a request to approve.
        server.group(ward, Triple(me, "approved", me), Triple(other, "approved", other), Triple("0833333333", "requested", "0833333333"))
        server.robots[device] = JsonObject().apply {
            addProperty("robotId", device)
            addProperty("name", "Bed 7")
            addProperty("project", ward)
            // Beyond its id and display name, the record ties the device to the ward through
            // project and carries an empty videos object.
            add("videos", JsonObject())
        }
        // The nurse's signalling service, as the ward screens start it.
        sink = Robolectric.buildService(SinkSignallingService::class.java).create().get()
        // Sending action.START_SOCKET starts the service's socket; the tests that wait on
        // SOCKET_REQUESTED broadcasts rely on this start.
        sink.onStartCommand(Intent("action.START_SOCKET"), 0, 1)
    }

    /**
     * The path is resolved to the server's _id, so it must name an existing group or the !!
     * throws. In these tests page 0 is the profile tab, 1 the list and 2 the pending requests.
     */
    private fun openWard(page: Int = 1, path: String = ward) = Robolectric.buildActivity(WardListActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WardListActivity::class.java)
            .putExtra("projectId", server.project(path)!!["_id"].asString).putExtra("startPage", page)).setup()

    /**
     * tab takes the first fragment of type T, so it expects one instance per tab type; requireView
     * throws if that fragment has no view.
     */
    private inline fun <reified T> WardListActivity.tab(): View = supportFragmentManager.fragments.first { it is T }.requireView()

    @Test
    fun listTabShowsMembersAndDevicesAndTheCallQueue() {
        val screen = openWard()
        val activity = screen.get()
        val contacts = activity.supportFragmentManager.fragments.first { it is WardListFragment }.requireView()
            .findViewById<RecyclerView>(R.id.ContactsRv)
        contacts.row("Malee")

        // Rename the bedside device.
        contacts.row("Bed 7").findViewById<View>(R.id.editImg).performClick()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.editText1).setText("Bed 8")
        rename.findViewById<View>(R.id.ConfirmBtn).performClick()
        // The rename is checked on the server record, polled until its name matches.
        waitFor { server.robots[device]!!["name"].asString == "Bed 8" }

        // Calling the device puts a call forced to this nurse in the queue: answered at once, and
        // only once (its join is no new call).
        val requested = localBroadcasts("action.SOCKET_REQUESTED")
        contacts.row("Bed 8").findViewById<View>(R.id.iconCall).performClick()
        // Tapping call opens the call screen for this device at once, before any queue event
        // arrives.
        assertEquals(device, activity.nextIntent<SinkVideoTelephonyActivity>().getStringExtra("robotId"))
        waitFor { requested.any { it.getStringExtra("message")!!.contains("\"event\":\"join\"") } }
        // The sleep and idle let any late queue event be handled; no further started activity
        // shows that the join event opened no second call screen.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).peekNextStartedActivity())
        val service = RemoteManager.getInstance().service
        // Only one call exists so far, so single() holds; completing it leaves the queue empty for
        // the steps below.
        service.onQueuesCallComplete(CallJoinModel(server.calls.single()["jobId"].asInt, me)).execute()

        // A device's call waits in the queue, also when it comes while another tab is shown: one
        // is hung up, one answered.
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // The call is queued while page 0 is shown, and the list tab must still show it once page
        // 1 is back.
        pager.setCurrentItem(0, false)
        val hungUp = service.onQueuesCall(CallModel(device, null)).execute().body()!!.jobId
        val calls = activity.findViewById<RecyclerView>(R.id.CallHistoryRv)
        waitFor { requested.any { it.getStringExtra("message")!!.contains("\"jobId\":$hungUp") } }
        pager.setCurrentItem(1, false)
        // waitFor needs exactly one row, with a hang-up button for this first call and an answer
        // button for the next one.
        waitFor { calls.childCount == 1 && calls.getChildAt(0).findViewById<View>(R.id.HangUpBut) != null }
        calls.getChildAt(0).findViewById<View>(R.id.HangUpBut).performClick()
        // The hung-up job is found among all calls by its jobId and must end with event complete.
        waitFor { server.calls.first { it["jobId"].asInt == hungUp }["event"].asString == "complete" }
        service.onQueuesCall(CallModel(device, null)).execute()
        waitFor { calls.childCount == 1 && calls.getChildAt(0).findViewById<View>(R.id.AnswerCall) != null }
        calls.getChildAt(0).findViewById<View>(R.id.AnswerCall).performClick()
        assertEquals(device, activity.nextIntent<SinkVideoTelephonyActivity>().getStringExtra("robotId"))
        // A call's row names the nurse who answered, also once bound again while offline.
        server.calls.filter { !it.has("completedTime") }.map { it["jobId"].asInt }
            .forEach { service.onQueuesCallComplete(CallJoinModel(it, me)).execute() }
        val served = service.onQueuesCall(CallModel(device, null)).execute().body()!!.jobId
        service.onQueuesCallJoin(CallJoinModel(served, me)).execute()
        // The adapter's listModel is polled, since served shows there once the list is refreshed
        // after the join.
        waitFor { (calls.adapter as ItemListHistortCallAdapter).listModel?.singleOrNull()?.params?.served == true }
        calls.row("Nida")
        // Rows are redrawn while the server is unreachable and again after, and the answering
        // nurse's name must show both times.
        server.unreachable = true
        calls.adapter!!.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)
        server.unreachable = false
        calls.adapter!!.notifyDataSetChanged()
        calls.row("Nida")
        service.onQueuesCallComplete(CallJoinModel(served, me)).execute()

        // Remove the device from the ward.
        contacts.row("Bed 8").findViewById<View>(R.id.deleteImg).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        // Removing the device clears its project to an empty string.
        waitFor { server.robots[device]!!["project"].asString == "" }

        // A call answered as the screen closes opens no call screen.
        server.robots[device]!!.addProperty("project", ward)
        service.onQueuesCall(CallModel(device, null)).execute()
        calls.row("กำลังโทรเข้ามา").findViewById<View>(R.id.AnswerCall).performClick()
        // The screen is torn down right after AnswerCall. Once the server marks the call served,
        // no call screen may have been started.
        screen.pause().stop().destroy()
        waitFor { server.calls.last()["params"].asJsonObject["served"].asBoolean }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).peekNextStartedActivity())
        sink.onDestroy()
    }

    @Test
    fun profileAndPendingTabsShowTheGroupApproveRequestsAndAddMembersByQr() {
        server.nurse("0844444444", "Dao")
        server.nurse("0855555555", "Kanya")
        // This nurse asks to join on her own, unlike the doctor added below by QR.
        server.join("0855555555", ward)
        val activity = openWard(page = 0).get()
        val profile = activity.supportFragmentManager.fragments.first { it is ProfileGroupFragment }.requireView()
        waitFor { profile.findViewById<TextView>(R.id.NameRoomText).text.contains("Ward 5") }

        // The group's QR.
        profile.findViewById<View>(R.id.qrImg).performClick()
        // The QR image is set asynchronously, so the test waits until the dialog's image view has
        // a drawable.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<ImageView>(R.id.imgViewQRCodePreview)?.drawable != null }

        // A doctor's and a device's QR scanned into the group.
        fun scan(qr: String) {
            profile.findViewById<View>(R.id.AddMemberBut).performClick()
            val scan = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        }
        scan("""{"role":"DOCTOR","name":"Dao","user_id":"0844444444"}""")
        // The added doctor's membership records the signed-in nurse as actor.
        waitFor { server.member(server.project(ward)!!, "0844444444")?.get("actor")?.asString == me }
        // A device payload carries a mac_id, and adding it sets that robot record's project to
        // this ward.
        scan("""{"role":"HOSPITAL_PATIENT","name":"Bed 9","mac_id":"112233445566"}""")
        waitFor { server.robots["112233445566"]?.get("project")?.asString == ward }

        // The pending tab: one request approved, one removed.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        waitFor { activity.supportFragmentManager.fragments.any { it is JoinGroupFragment } }
        val pending = activity.supportFragmentManager.fragments.first { it is JoinGroupFragment }.requireView()
            .findViewById<RecyclerView>(R.id.ContactsRv)
        pending.row("Ploy").findViewById<View>(R.id.iconTick).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        waitFor { server.member(server.project(ward)!!, "0833333333")?.get("status")?.asString == "approved" }
        // The member whom the nurse invited didn't ask herself, in whichever row she is shown.
        waitFor { pending.childCount == 2 }
        assertEquals(View.GONE, pending.row("Dao").findViewById<View>(R.id.waitingText).visibility)
        pending.row("Kanya").findViewById<View>(R.id.deleteImg).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        // Removing a request deletes the membership altogether, so member returns null.
        waitFor { server.member(server.project(ward)!!, "0855555555") == null }
        sink.onDestroy()
    }

    @Test
    fun tabsBearAGroupNotYetLoadedNewRequestsAndALostView() {
        val ward6 = "Kaitomm Hospital>Internal Medicine>Ward 6"
        server.group(ward6, Triple(me, "approved", me), Triple("0833333333", "approved", "0833333333"))
        // Offline, the group doesn't load: its QR button does nothing.
        server.unreachable = true
        val screen = openWard(path = ward6)
        val activity = screen.get()
        activity.tab<ProfileGroupFragment>().findViewById<View>(R.id.qrImg).performClick()
        server.unreachable = false

        // No request to join: the pending tab says so, until a nurse asks.
        screen.pause().resume()
        val empty = activity.tab<JoinGroupFragment>().findViewById<View>(R.id.emptyView)
        waitFor { empty.visibility == View.VISIBLE }
        server.nurse("0855555555", "Kanya")
        // The new request is seen only after the next resume reloads the group.
        server.join("0855555555", ward6)
        screen.pause().resume()
        waitFor { empty.visibility == View.GONE }

        // Only the nurse herself is marked as this device's, also in a row shown before for her.
        val contacts = activity.tab<WardListFragment>().findViewById<RecyclerView>(R.id.ContactsRv)
        // meText marks the signed-in nurse's own row.
        assertEquals(View.VISIBLE, contacts.row("Nida").findViewById<View>(R.id.meText).visibility)
        // Filtering to another member may reuse a row view shown before for the signed-in nurse,
        // and meText must then be hidden.
        activity.tab<WardListFragment>().findViewById<EditText>(R.id.searchEditText).setText("Ploy")
        waitFor { contacts.childCount == 1 }
        assertEquals(View.GONE, contacts.row("Ploy").findViewById<View>(R.id.meText).visibility)

        // The list tab's view is gone (as in a back stack) while the group reloads.
        val model = ViewModelProvider(activity)[WardViewModel::class.java].projectModel
        val loaded = model.value
        activity.supportFragmentManager.beginTransaction()
            .detach(activity.supportFragmentManager.fragments.first { it is WardListFragment }).commitNow()
        screen.pause().resume()
        // !== demands a new object, not merely an equal one.
        waitFor { model.value !== loaded }
        sink.onDestroy()
    }
}
