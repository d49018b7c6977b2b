/*
 * Runs one long scenario on the group list screen against the stub server. A signed-in nurse has
 * groups in every membership state. She sees the tutorial, accepts one invitation and refuses
 * another, finds a group by search and asks to join it, and creates a group after one failed
 * offline attempt. She then joins a group from a scanned QR, and finally a later user without a
 * role finds no Create button. Each step acts through the UI and then polls the server with
 * waitFor, since the screens call the server asynchronously. The steps share one server and run in
 * order; later steps use the list activity, which stays open under the search and create screens.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.zxing.client.android.Intents
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.group
import com.lanrovik.kaitomm.care.ui.nurse
import com.lanrovik.kaitomm.care.ui.row
import com.lanrovik.kaitomm.care.ui.signIn
import com.lanrovik.kaitomm.care.ui.ward.wardSearch.WardSearchActivity
import com.lanrovik.kaitomm.care.ui.wardCreate.CreateGroupActivity
import com.lanrovik.kaitomm.care.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WardListTest {
    private val me = "0811111111"
    private val other = "0822222222"
    /**
     * Group paths join hospital, department and room with '>', so this prefix plus a room name is
     * a full group path.
     */
    private val medicine = "Kaitomm Hospital>Internal Medicine"

    @Test
    fun nurseSeesHerGroupsAnswersInvitationsAndJoinsOrCreatesGroups() {
        val server = startServers()
        server.nurse(other, "Malee")
        server.signIn(me, "Nida")
        // The groups cover the states the list sorts by: one already approved, two where the
        // signed-in nurse is only requested by another member, and two she is not in at all.
        server.group("$medicine>Ward 5", Triple(me, "approved", me))
        server.group("$medicine>Ward 6", Triple(other, "approved", other), Triple(me, "requested", other))
        server.group("$medicine>Ward 8", Triple(other, "approved", other), Triple(me, "requested", other))
        server.group("Kaitomm Hospital>Surgery>Ward 9", Triple(other, "approved", other))
        server.group("$medicine>Ward 10", Triple(other, "approved", other))
        // status is the signed-in nurse's membership status in a group, or null when she has none,
        // so a refused invitation reads as null.
        fun status(path: String) = server.member(server.project(path)!!, me)?.get("status")?.asString

        val list = Robolectric.buildActivity(ListGroupActivity::class.java).setup().get()

        // The first run explains the screen.
        val tutorial = list.findViewById<View>(R.id.tutorialBackBut)
        assertEquals(View.VISIBLE, tutorial.visibility)
        tutorial.performClick()
        assertEquals(View.GONE, tutorial.visibility)

        // Joined groups and invitations; one invitation accepted, one refused.
        list.findViewById<RecyclerView>(R.id.joinRecyclerView).row("Ward 5")
        val invitations = list.findViewById<RecyclerView>(R.id.unJoinedRecyclerView)
        invitations.row("Ward 6").findViewById<View>(R.id.acceptButton).performClick()
        waitFor { status("$medicine>Ward 6") == "approved" }
        invitations.row("Ward 8").findViewById<View>(R.id.rejectButton).performClick()
        waitFor { status("$medicine>Ward 8") == null }

        // Search a group of the hospital and ask to join it.
        list.findViewById<SearchView>(R.id.searchViewQuery).findViewById<View>(androidx.appcompat.R.id.search_src_text).requestFocus()
        val search = list.nextScreen<WardSearchActivity>()
        search.findViewById<EditText>(R.id.searchViewQuery1).setText("Ward 9")
        search.findViewById<RecyclerView>(R.id.searchRecyclerView).row("Ward 9").findViewById<View>(R.id.SearchView).performClick()
        // Joining from search leaves the membership requested, unlike the group created below,
        // which ends approved for its creator.
        waitFor { status("Kaitomm Hospital>Surgery>Ward 9") == "requested" }

        // Create a group: a department and a room name.
        list.findViewById<View>(R.id.CreateGroupBut).performClick()
        val create = list.nextScreen<CreateGroupActivity>()
        create.findViewById<EditText>(R.id.departmentAutoCompleter).setText("Internal Medicine")
        create.findViewById<EditText>(R.id.roomNameTextField).setText("Ward 7")
        // Offline, the screen says the group wasn't made.
        server.unreachable = true
        create.findViewById<View>(R.id.ConfirmBtn).performClick()
        val error = create.findViewById<TextView>(R.id.errorText)
        waitFor { error.visibility == View.VISIBLE && error.text.isNotEmpty() }
        server.unreachable = false
        // Confirm is pressed again on the same screen, which still holds the department and room
        // name typed before the failure.
        create.findViewById<View>(R.id.ConfirmBtn).performClick()
        waitFor { create.isFinishing }
        assertEquals("approved", status("$medicine>Ward 7"))

        // Scan a group's QR and join it.
        list.findViewById<View>(R.id.scanQrButton).performClick()
        val scan = shadowOf(list).nextStartedActivityForResult
        // No scanner runs: its result is fed back with a JSON payload naming role GROUP, the group
        // path and its id, as a scanned code would carry.
        shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT,
            """{"role":"GROUP","name":"$medicine>Ward 10","group_id":"10"}"""))
        // The scan result raises a confirm dialog, and confirming it leaves the membership
        // requested.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        waitFor { status("$medicine>Ward 10") == "requested" }

        // The next nurse on this device may not create groups: no Create button.
        server.defaultRole = JsonObject()
        server.signIn("0866666666", "Kanya")
        val next = Robolectric.buildActivity(ListGroupActivity::class.java).setup().get()
        assertEquals(View.GONE, next.findViewById<View>(R.id.CreateGroupBut).visibility)
    }
}
