/*
 * Extensions on `StubState` that seed the backend for UI tests: `nurse` adds a verified Kaitomm
 * Hospital user, `signIn` stores her token and the user the backend returns, `group` adds a
 * project with members, and `join` appends a pending request to an existing one.
 * `RecyclerView.row` and `texts` find a list row by its visible text, waiting until it is bound.
 */
package com.lanrovik.kaitomm.care.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.waitFor
import org.robolectric.RuntimeEnvironment
import stubs.server.StubState

/**
 * A nurse of Kaitomm Hospital in the backend.
 */
fun StubState.nurse(phone: String, name: String): JsonObject = addUser(JsonObject().apply {
    addProperty("username", phone)
    addProperty("name", name)
    // Already verified, so she skips the OTP step.
    addProperty("verify", true)
    addProperty("project", "Kaitomm Hospital")
})

/**
 * The nurse signed in on this device, as her login saves her.
 */
fun StubState.signIn(phone: String, name: String) {
    // The token is read from the object `addUser` returns, so the stub must have filled it in.
    KaitommTokenRepository.setToken(nurse(phone, name)["token"].asString)
    // The saved user is the one the backend returns for that token, as after a real login.
    KaitommTokenRepository.saveUser(RuntimeEnvironment.getApplication(), RemoteManager.getInstance().service.getUserData().execute().body()!!)
}

/**
 * A group with its members: username to status ("approved" or "requested") and who asked.
 */
fun StubState.group(path: String, vararg members: Triple<String, String, String>): JsonObject =
    addProject(path, members.first().first).apply {
        add("members", JsonArray().apply {
            members.forEach { (username, status, actor) ->
                add(JsonObject().apply {
                    addProperty("username", username)
                    // A username unknown to the stub gives a null here, which Gson's `add` stores
                    // as JSON null.
                    add("name", users[username]?.get("name"))
                    addProperty("status", status)
                    addProperty("actor", actor)
                })
            }
        })
    }

/**
 * The row of a list that shows the text.
 */
fun RecyclerView.row(text: String): View {
    // Rows are bound asynchronously, so the test waits until any child's text contains the given
    // text.
    waitFor { (0 until childCount).any { texts(getChildAt(it)).any { t -> t.contains(text) } } }
    // Substring match: the first row wins if several contain the text.
    return (0 until childCount).map { getChildAt(it) }.first { texts(it).any { t -> t.contains(text) } }
}

/**
 * Collects the text of every `TextView`, including buttons and edit fields, anywhere below the
 * view, depth first. A row with two labels yields both strings in layout order.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The user's own request to join the group, waiting for approval.
 */
fun StubState.join(username: String, path: String) {
    // Appends to the existing members; the path must already name a project, or `!!` throws.
    project(path)!!["members"].asJsonArray.add(JsonObject().apply {
        addProperty("username", username)
        add("name", users[username]?.get("name"))
        addProperty("status", "requested")
        addProperty("actor", username)
    })
}
