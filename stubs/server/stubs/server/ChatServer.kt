/*
 * Stand-in for the chat server (https://chat.service.example, its files and its realtime
 * websocket), which can't be had here: the REST calls of ChatRemoteService that the app makes,
 * and the websocket that LiveChatManager speaks (DDP: connect, login by resume token, ping,
 * sub/unsub of stream-room-messages and stream-notify-user, "changed" frames), on StubState.
 * Users are the backend's, signed in with the credentials that the backend's chats/login gives.
 * Each home patient has a room in each group that the patient belongs to, with the group's other
 * approved members (nurses); the patient's own room is found by its customFields.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Serves, from one MockWebServer dispatcher, a websocket upgrade handled by socketListener, stored
 * files from state.chatFiles, REST calls under api/v1 keyed as "METHOD endpoint", and
 * rooms.upload. Each REST call and upload first maps the X-User-Id and X-Auth-Token headers to a
 * username. Every room lookup calls rooms() afresh, so access follows the current approvals. Both
 * chat.sendMessage and upload go through post(), which stores the message with an ISO ts and
 * pushes a copy with ts as {$date: millis} to socket sessions subscribed to the room, plus a
 * notification to other participants. A socket must log in by resume token before sub can succeed,
 * and setting state.chatAnswerLost to a key loses that endpoint's next answer once.
 */
class ChatServer(private val state: StubState) {
    private class Session(val socket: WebSocket) {
        var userId: String? = null
        val rooms = mutableMapOf<String, String>()
        var notifications = false
    }

    private val sessions = mutableListOf<Session>()

    private class Refused(val code: Int, val reason: String) : Exception()

    /**
     * The chat server's answer, or null for a path that isn't its own.
     */
    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl!!
        val path = url.pathSegments()
        return when {
            path == listOf("websocket") -> MockResponse().withWebSocketUpgrade(socketListener)
            path[0] == "file-upload" -> state.chatFiles[url.encodedPath()]?.let { MockResponse().setBody(Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)
            path.size == 3 && path[0] == "api" && path[1] == "v1" -> try {
                val username = signedIn(request)
                val body = request.body.readByteArray()
                val key = request.method + " " + path[2]
                val result = rest(key, username, url, body, request)
                MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString()).apply {
                    if (key == state.chatAnswerLost) {
                        state.chatAnswerLost = null
                        setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    }
                }
            } catch (refused: Refused) {
                MockResponse().setResponseCode(refused.code).setHeader("Content-Type", "application/json")
                    .setBody(JsonObject().apply {
                        addProperty("success", false)
                        addProperty("error", refused.reason)
                    }.toString())
            }
            path.size == 4 && path[2] == "rooms.upload" -> try {
                upload(signedIn(request), path[3], request)
            } catch (refused: Refused) {
                MockResponse().setResponseCode(refused.code)
            }
            else -> null
        }
    }

    private fun signedIn(request: RecordedRequest): String {
        val userId = request.getHeader("X-User-Id")
        val token = request.getHeader("X-Auth-Token")
        return state.chatCredentials.entries.firstOrNull {
            it.value["userId"].asString == userId && it.value["authToken"].asString == token
        }?.key ?: throw Refused(401, "You must be logged in to do this.")
    }

    private fun rest(key: String, username: String, url: okhttp3.HttpUrl, body: ByteArray, request: RecordedRequest): JsonElement {
        val json = if (body.isEmpty()) JsonObject() else JsonParser().parse(String(body)).asJsonObject
        return when (key) {
            "GET subscriptions.get" -> ok().apply {
                add("update", JsonArray().apply { rooms(username).forEach { add(subscription(it, username)) } })
            }
            "GET groups.info" -> ok().apply { add("group", group(room(username, url.queryParameter("roomId")))) }
            "GET groups.messages" -> {
                val room = room(username, url.queryParameter("roomId"))
                val offset = url.queryParameter("offset")?.toInt() ?: 0
                val count = url.queryParameter("count")?.toInt() ?: 100
                ok().apply {
                    add("messages", JsonArray().apply {
                        messages(room.id).reversed().drop(offset).take(count).forEach { add(it) }
                    })
                }
            }
            "POST chat.sendMessage" -> {
                val message = json["message"].asJsonObject
                val room = room(username, message["rid"]?.asString)
                ok().apply { add("message", post(room, username, message["msg"]?.asString ?: "", null)) }
            }
            "POST rooms.cleanHistory" -> {
                val room = room(username, json["roomId"]?.asString)
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
                val oldest = format.parse(json["oldest"].asString)!!.time
                // The dates come to the second: the latest one covers its whole second.
                val latest = format.parse(json["latest"].asString)!!.time + 999
                messages(room.id).removeIf { it["ts"].asString.let { ts -> parse(ts) in oldest..latest } }
                ok()
            }
            "POST subscriptions.read" -> {
                val room = room(username, json["rid"]?.asString)
                state.chatRead.getOrPut(username) { mutableMapOf() }[room.id] = messages(room.id).size
                ok()
            }
            "POST push.token" -> {
                val id = json["id"]?.asString?.takeIf { it.isNotEmpty() } ?: state.newId()
                val token = JsonObject().apply {
                    addProperty("_id", id)
                    add("userId", state.chatCredentials[username]!!["userId"])
                    add("token", JsonObject().apply { add(json["type"].asString, json["value"]) })
                    add("appName", json["appName"])
                    addProperty("enabled", true)
                }
                state.chatPushTokens[id] = token
                ok().apply { add("result", token) }
            }
            else -> throw Refused(404, "no such endpoint: $key")
        }
    }

    private fun ok() = JsonObject().apply { addProperty("success", true) }

    class Room(val id: String, val project: JsonObject, val patient: String)

    private fun isPatient(username: String) = state.users[username]?.get("project")?.asString.isNullOrEmpty()

    /**
     * The rooms of the user's groups: the patient's own, or, for a nurse, each patient's.
     */
    fun rooms(username: String): List<Room> = state.projects.filter { state.isApproved(it, username) }.flatMap { project ->
        val patients = if (isPatient(username)) listOf(username) else
            state.members(project).map { it["username"].asString }.filter { isPatient(it) && state.isApproved(project, it) }
        patients.map { Room("${project["_id"].asString}-$it", project, it) }
    }

    private fun room(username: String, roomId: String?): Room =
        rooms(username).firstOrNull { it.id == roomId } ?: throw Refused(400, "The room does not exist or you are not in it")

    private fun messages(roomId: String) = state.chatMessages.getOrPut(roomId) { mutableListOf() }

    /**
     * A chat user, named as the app shows the backend's user: her first and last names, else her
     * name (a nurse station's), else her username.
     */
    private fun user(username: String) = JsonObject().apply {
        val user = state.users[username]
        add("_id", state.chatCredentials[username]?.get("userId") ?: user?.get("_id"))
        addProperty("username", username)
        addProperty("name", listOfNotNull(user?.get("firstName")?.asString, user?.get("lastName")?.asString)
            .joinToString(" ").ifBlank { user?.get("name")?.asString ?: username })
    }

    private fun group(room: Room) = JsonObject().apply {
        addProperty("_id", room.id)
        add("name", room.project["name"])
        addProperty("msgs", messages(room.id).size)
        addProperty("usersCount", participants(room).size)
    }

    private fun participants(room: Room): List<String> =
        state.members(room.project).filter { it["status"].asString == "approved" }.map { it["username"].asString }
            .filter { it == room.patient || !isPatient(it) }

    private fun subscription(room: Room, username: String) = JsonObject().apply {
        addProperty("_id", "${room.id}-$username")
        addProperty("t", "p")
        addProperty("rid", room.id)
        add("u", user(username))
        addProperty("unread", messages(room.id).size - (state.chatRead[username]?.get(room.id) ?: 0))
        addProperty("open", true)
        addProperty("alert", false)
        add("customFields", JsonObject().apply {
            addProperty("type", "patient")
            addProperty("username", room.patient)
            add("projectName", room.project["name"])
            add("projectPart", room.project["path"])
        })
    }

    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun parse(ts: String) = iso.parse(ts)!!.time

    /**
     * A new message in the room, sent live to those who follow the room and, as a notification,
     * to its other participants.
     */
    private fun post(room: Room, username: String, text: String, file: JsonObject?): JsonObject {
        val now = Date()
        val message = JsonObject().apply {
            addProperty("_id", "m" + state.newId())
            addProperty("rid", room.id)
            addProperty("msg", text)
            addProperty("ts", iso.format(now))
            add("u", user(username))
            file?.let {
                add("file", it["file"])
                add("attachments", it["attachments"])
            }
        }
        messages(room.id).add(message)
        val live = message.deepCopy().apply { add("ts", JsonObject().apply { addProperty("\$date", now.time) }) }
        sessions.forEach { session ->
            session.rooms.filterValues { it == room.id }.keys.forEach { subId ->
                session.socket.send(changed("stream-room-messages", room.id, live).toString())
            }
            val participant = state.chatCredentials.entries.firstOrNull { it.value["userId"].asString == session.userId }?.key
            if (session.notifications && participant != username && participant in participants(room)) {
                session.socket.send(changed("stream-notify-user", "${session.userId}/notification", JsonObject().apply {
                    add("title", user(username)["name"])
                    addProperty("text", text)
                    add("payload", JsonObject().apply {
                        add("_id", message["_id"])
                        addProperty("rid", room.id)
                        add("name", room.project["name"])
                        addProperty("type", "p")
                    })
                }).toString())
            }
        }
        return message
    }

    private fun changed(collection: String, eventName: String, arg: JsonObject) = JsonObject().apply {
        addProperty("msg", "changed")
        addProperty("collection", collection)
        addProperty("id", "id")
        add("fields", JsonObject().apply {
            addProperty("eventName", eventName)
            add("args", JsonArray().apply { add(arg) })
        })
    }

    /**
     * A picture or video: kept as a file of the server and posted with its attachment.
     */
    private fun upload(username: String, roomId: String, request: RecordedRequest): MockResponse = synchronized(state) {
        val room = room(username, roomId)
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: ""
        val parts = String(request.body.readByteArray(), Charsets.ISO_8859_1).split("--$boundary")
        val filePart = parts.firstOrNull { it.contains("filename=") } ?: throw Refused(400, "file needed")
        val name = filePart.substringAfter("filename=\"").substringBefore("\"")
        val type = filePart.substringAfter("Content-Type: ", "application/octet-stream").substringBefore("\r\n")
        val id = "f" + state.newId()
        val path = "/file-upload/$id/$name"
        state.chatFiles[path] = filePart.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val text = parts.firstOrNull { it.contains("name=\"msg\"") }?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n") ?: ""
        val message = post(room, username, text, JsonObject().apply {
            add("file", JsonObject().apply {
                addProperty("_id", id)
                addProperty("name", name)
                addProperty("type", type)
            })
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("title", name)
                    addProperty(if (type.startsWith("video")) "video_url" else "image_url", path)
                })
            })
        })
        MockResponse().setHeader("Content-Type", "application/json").setBody(ok().apply { add("message", message) }.toString())
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(state) { sessions.add(Session(webSocket)) }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(state) {
            val session = sessions.first { it.socket == webSocket }
            val message = JsonParser().parse(text).asJsonObject
            when (message["msg"]?.asString) {
                "connect" -> webSocket.send("""{"msg":"connected","session":"${state.newToken()}"}""")
                "ping" -> webSocket.send("""{"msg":"pong"}""")
                "method" -> if (message["method"]?.asString == "login") login(session, message)
                "sub" -> subscribe(session, message)
                // A chat closed before its subscription was made unsubscribes with no id.
                "unsub" -> message["id"]?.takeUnless { it.isJsonNull }?.asString?.let { id ->
                    session.rooms.remove(id)
                    webSocket.send("""{"msg":"nosub","id":"$id"}""")
                }
                else -> {}
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(state) { sessions.removeIf { it.socket == webSocket } }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(state) { sessions.removeIf { it.socket == webSocket } }
        }
    }

    private fun login(session: Session, message: JsonObject) {
        val resume = message["params"]?.asJsonArray?.firstOrNull()?.asJsonObject?.get("resume")?.asString
        val credentials = state.chatCredentials.values.firstOrNull { it["authToken"].asString == resume }
        val reply = JsonObject().apply {
            addProperty("msg", "result")
            add("id", message["id"])
        }
        if (credentials == null) {
            reply.add("error", JsonObject().apply {
                addProperty("error", 403)
                addProperty("reason", "You've been logged out by the server. Please log in again.")
            })
        } else {
            session.userId = credentials["userId"].asString
            reply.add("result", JsonObject().apply {
                add("id", credentials["userId"])
                add("token", credentials["authToken"])
            })
        }
        session.socket.send(reply.toString())
    }

    private fun subscribe(session: Session, message: JsonObject) {
        val id = message["id"].asString
        val param = message["params"]?.asJsonArray?.firstOrNull()?.asString
        val username = state.chatCredentials.entries.firstOrNull { it.value["userId"].asString == session.userId }?.key
        val allowed = username != null && when (message["name"]?.asString) {
            "stream-room-messages" -> rooms(username).any { it.id == param }.also { if (it) session.rooms[id] = param!! }
            "stream-notify-user" -> (param == "${session.userId}/notification").also { if (it) session.notifications = true }
            else -> false
        }
        if (allowed) state.chatStreams.getOrPut(username!!) { mutableSetOf() }.add(param!!)
        session.socket.send(if (allowed) """{"msg":"ready","subs":["$id"]}""" else """{"msg":"nosub","id":"$id","error":{"error":"not-allowed"}}""")
    }
}
