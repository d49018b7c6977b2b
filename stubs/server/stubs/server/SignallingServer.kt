/*
 * Stand-in for the signalling server (https://signalling.example), which can't be had here: a
 * socket.io server (the protocol of socket.io-client 1.x) with the namespaces /video and /ros,
 * on StubState. Clients connect with the query username=<robot id or user>.
 * /video: a source (a patient's device) registers its video, and the sinks hear of it; a sink's
 * requestSource, its candidates and stopSource go to the source of that robot id, marked "from"
 * the sink; the source's answer, candidates, sourceBusy and responseError go to the sink named in
 * "to"; a request that no answer meets in time gets "timeout"; the source's serviceStopped and its
 * disconnect go to the sinks that asked for it.
 * /ros: a device's call requests (call, cancel, complete) go into the backend's call queue; each
 * change of a call goes as "request" to the members of its project and to its device;
 * "profile_updated" tells a device that the backend changed it; "refresh" and "user_updated" tell
 * the members of a project that its devices or members changed.
 * /video "meeting": a group call in a project (startGroupCall) makes a room with its caller and
 * calls the project's other members (incomingCall); startCall invites one more; accepting or
 * joining adds a member (joinRoomSuccess to it, userJoinRoom to the others), leaving removes one
 * (userLeaveRoom), and a room left with one member closes (closeRoom); the caller may cancel
 * (userCancelCall) and a callee reject (userRejectCall, to the one who called her).
 */
package stubs.server

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import com.corundumstudio.socketio.handler.ClientHead
import com.corundumstudio.socketio.protocol.Packet
import com.corundumstudio.socketio.protocol.PacketType
import com.corundumstudio.socketio.transport.NamespaceClient
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Starts listening as soon as it is built, until stop() is called. Its constructor turns backend
 * call, robot and membership changes into /ros events, and registers /video and /ros listeners
 * that each run under synchronized(state). Per-session state is kept in maps keyed by socket.io
 * session UUID: the sink's watched robot, its pending answer timer and a source's registration,
 * while sources are keyed by robot id and meeting rooms by room id. Events reach a user through
 * every client of a namespace whose handshake username matches. Answer timeouts run on one daemon
 * timer thread and take the same lock again before they reply.
 */
class SignallingServer(private val state: StubState, private val backend: CareBackend, port: Int) {
    /**
     * How long a sink waits for the source's answer.
     */
    var answerTimeoutMillis = 30_000L

    private val mapper = ObjectMapper()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "signalling-timer").apply { isDaemon = true } }
    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        socketConfig.isReuseAddress = true
        // One event loop: with several, a packet sent while a client upgrades from polling to
        // websocket can go out on the closing polling channel and be lost.
        workerThreads = 1
    })
    private val video = server.addNamespace("/video")
    private val ros = server.addNamespace("/ros")
    private val sources = mutableMapOf<String, SocketIOClient>()
    private val watching = mutableMapOf<UUID, String>()
    private val waiting = mutableMapOf<UUID, ScheduledFuture<*>>()
    private val registrations = mutableMapOf<UUID, JsonObject>()
    private val rooms = mutableMapOf<String, Room>()

    private class Room(val room: JsonObject) {
        val members = mutableMapOf<UUID, JsonObject>()
        val callers = mutableMapOf<String, UUID>()
    }

    init {
        backend.onCallChanged = { call ->
            toProject(call["project"]?.takeIf { !it.isJsonNull }?.asString, "request", call)
            toUser(call["robotId"].asString, "request", call)
        }
        backend.onRobotChanged = { robot, oldProject ->
            toUser(robot["robotId"].asString, "profile_updated", robot)
            oldProject?.let { toProject(it, "refresh", robot) }
            toProject(robot["project"]?.takeIf { !it.isJsonNull }?.asString, "refresh", robot)
        }
        backend.onMembershipChanged = { username, path ->
            val message = JsonObject().apply {
                addProperty("username", username)
                addProperty("project", path)
            }
            toUser(username, "user_updated", message)
            toProject(path, "user_updated", message)
        }
        video.addEventListener("register", Any::class.java) { client, data, _ -> synchronized(state) { register(client, json(data)) } }
        video.addEventListener("message", Any::class.java) { client, data, _ -> synchronized(state) { message(client, json(data)) } }
        video.addEventListener("meeting", Any::class.java) { client, data, _ -> synchronized(state) { meeting(client, json(data)) } }
        video.addEventListener("serviceStopped", Any::class.java) { client, data, _ ->
            synchronized(state) { toWatchers(json(data)["robotId"].asString, "serviceStopped", json(data)) }
        }
        video.addDisconnectListener { client -> synchronized(state) { disconnect(client) } }
        ros.addEventListener("request", Any::class.java) { _, data, _ -> synchronized(state) { request(json(data)) } }
        // The websocket probe's PING gets one NOOP on polling, to end the poll that the client
        // waits on before it switches; if that NOOP comes before the probe's PONG, the client
        // polls again and waits on a poll nothing answers, until upgradeTimeout drops the session.
        // So, as engine.io's own server does, answer polls with a NOOP until the upgrade.
        server.addPingListener { client ->
            answerPolls((client as NamespaceClient).baseClient, System.currentTimeMillis() + server.configuration.upgradeTimeout)
        }
        server.start()
    }

    fun stop() {
        server.stop()
    }

    /**
     * Whether a source holds the robot id: a sink's requestSource reaches it from now on.
     */
    fun hasSource(robotId: String) = synchronized(state) { robotId in sources }

    private fun answerPolls(client: ClientHead, until: Long) {
        if (client.currentTransport != Transport.POLLING || !client.isConnected || System.currentTimeMillis() > until) return
        if (client.getPacketsQueue(Transport.POLLING).isEmpty()) client.send(Packet(PacketType.NOOP), Transport.POLLING)
        timer.schedule({ answerPolls(client, until) }, 100, TimeUnit.MILLISECONDS)
    }

    private fun username(client: SocketIOClient): String? = client.handshakeData.getSingleUrlParam("username")

    private fun json(data: Any?): JsonObject =
        JsonParser().parse(if (data is String) data else mapper.writeValueAsString(data)).asJsonObject

    private fun SocketIOClient.send(event: String, message: JsonObject) =
        sendEvent(event, mapper.readValue(message.toString(), Map::class.java))

    private fun toUser(username: String, event: String, message: JsonObject) =
        ros.allClients.filter { username(it) == username }.forEach { it.send(event, message) }

    private fun toProject(path: String?, event: String, message: JsonObject) {
        val project = path?.let { state.project(it) } ?: return
        state.members(project).filter { it["status"].asString == "approved" }
            .forEach { toUser(it["username"].asString, event, message) }
    }

    private fun toWatchers(robotId: String, event: String, message: JsonObject) =
        watching.filterValues { it == robotId }.keys.mapNotNull { video.getClient(it) }.forEach { it.send(event, message) }

    private fun register(client: SocketIOClient, message: JsonObject) {
        val robotId = message["robotId"].asString
        sources[robotId] = client
        registrations[client.sessionId] = message
        online(robotId, true)
        message.addProperty("from", "/video#${client.sessionId}")
        video.allClients.filter { it != client }.forEach { it.send("register", message) }
    }

    /**
     * A bedside device's video is active while its source is connected.
     */
    private fun online(robotId: String, active: Boolean) {
        val robot = state.robots[robotId] ?: return
        robot.add("videos", JsonObject().apply {
            add("0", JsonObject().apply {
                addProperty("videoId", "0")
                addProperty("active", active)
            })
        })
        toProject(robot["project"]?.takeIf { !it.isJsonNull }?.asString, "refresh", robot)
    }

    private fun message(client: SocketIOClient, message: JsonObject) {
        val robotId = message["robotId"]?.asString ?: return
        when (message["id"]?.asString) {
            "requestSource" -> {
                watching[client.sessionId] = robotId
                message.addProperty("from", "/video#${client.sessionId}")
                sources[robotId]?.send("message", message)
                waiting.remove(client.sessionId)?.cancel(false)
                waiting[client.sessionId] = timer.schedule({
                    synchronized(state) {
                        if (waiting.remove(client.sessionId) != null) {
                            client.send("message", JsonObject().apply {
                                addProperty("id", "timeout")
                                addProperty("robotId", robotId)
                            })
                        }
                    }
                }, answerTimeoutMillis, TimeUnit.MILLISECONDS)
            }
            "onIceCandidate", "stopSource" -> {
                if (message["id"].asString == "stopSource") {
                    watching.remove(client.sessionId)
                    waiting.remove(client.sessionId)?.cancel(false)
                }
                message.addProperty("from", "/video#${client.sessionId}")
                sources[robotId]?.send("message", message)
            }
            "responseReady", "iceCandidate", "sourceBusy", "responseError" -> {
                val sink = UUID.fromString(message["to"]?.asString?.substringAfter("#") ?: return)
                if (message["id"].asString != "iceCandidate") waiting.remove(sink)?.cancel(false)
                video.getClient(sink)?.send("message", message)
            }
        }
    }

    private fun disconnect(client: SocketIOClient) {
        val robotId = sources.entries.firstOrNull { it.value == client }?.key
        if (robotId != null) {
            sources.remove(robotId)
            online(robotId, false)
            toWatchers(robotId, "message", JsonObject().apply {
                addProperty("id", "sourceDisconnect")
                addProperty("robotId", robotId)
            })
        }
        watching.remove(client.sessionId)?.let { watched ->
            sources[watched]?.send("message", JsonObject().apply {
                addProperty("id", "sinkDisconnect")
                addProperty("from", "/video#${client.sessionId}")
            })
        }
        waiting.remove(client.sessionId)?.cancel(false)
    }

    private fun meeting(client: SocketIOClient, message: JsonObject) {
        val room = message["roomId"]?.asString?.let { rooms[it] }
        when (message["id"]?.asString) {
            "startGroupCall" -> startGroupCall(client, message["project"]?.asString ?: return)
            "startCall" -> room?.let { invite(it, message["robotId"].asString, "invite", client) }
            "joinRoom", "acceptCall", "rejoinRoom" -> if (room == null) {
                client.send("meeting", message.apply { addProperty("id", "joinRoomFailure") })
            } else join(room, client, message["id"].asString == "rejoinRoom")
            "rejectCall" -> room?.let { r -> r.callers[username(client)]?.let { video.getClient(it) }
                ?.send("meeting", r.room.deepCopy().apply { addProperty("id", "userRejectCall") }) }
            "cancelGroupCall" -> room?.let { close(it, "userCancelCall") }
            "leaveRoom" -> room?.let { leave(it, client) }
        }
    }

    /**
     * A room member as the room screens show it: the member's video (robot id and video id), name
     * and role.
     */
    private fun member(client: SocketIOClient, id: Int): JsonObject {
        val username = username(client) ?: ""
        val registration = registrations[client.sessionId]
        return JsonObject().apply {
            addProperty("id", id.toString())
            addProperty("robotId", username)
            addProperty("videoId", registration?.get("videos")?.asJsonObject?.keySet()?.firstOrNull() ?: "0")
            addProperty("name", registration?.get("robotName")?.asString ?: username)
            addProperty("username", registration?.get("username")?.asString ?: username)
            addProperty("roleId", when {
                state.robots.containsKey(username) -> "hospital_patient"
                state.users[username]?.get("project")?.asString.isNullOrEmpty() -> "home_patient"
                else -> "nurse"
            })
        }
    }

    private fun startGroupCall(client: SocketIOClient, project: String) {
        val room = Room(JsonObject().apply {
            addProperty("roomId", state.newId())
            addProperty("name", project.substringAfterLast(">"))
            addProperty("type", "group")
            addProperty("project", project)
        })
        rooms[room.room["roomId"].asString] = room
        join(room, client, false)
        state.project(project)?.let { p ->
            state.members(p).map { it["username"].asString }.filter { it != username(client) }
                .forEach { invite(room, it, "incomingCall", client) }
        }
    }

    private fun invite(room: Room, username: String, id: String, from: SocketIOClient) {
        val call = JsonObject().apply {
            addProperty("id", id)
            add("roomId", room.room["roomId"])
            add("roomName", room.room["name"])
            add("roomType", room.room["type"])
            add("project", room.room["project"])
            addProperty("fromName", registrations[from.sessionId]?.get("robotName")?.asString ?: username(from))
        }
        room.callers[username] = from.sessionId
        video.allClients.filter { username(it) == username }.forEach { it.send("meeting", call) }
    }

    private fun join(room: Room, client: SocketIOClient, rejoin: Boolean) {
        // A member back after a reconnect keeps its place under the new connection.
        val old = room.members.entries.firstOrNull { it.value["robotId"].asString == username(client) && it.key != client.sessionId }
        old?.let { room.members.remove(it.key) }
        val member = old?.value ?: member(client, (room.members.values.maxOfOrNull { it["id"].asInt } ?: 0) + 1)
        val others = room.members.values.toList()
        room.members[client.sessionId] = member
        client.send("meeting", room.room.deepCopy().apply {
            addProperty("id", if (rejoin) "rejoinRoomSuccess" else "joinRoomSuccess")
            add("members", JsonArray().apply { others.forEach { add(it) } })
            add("user", member)
        })
        if (old == null) {
            toMembers(room, "userJoinRoom", room.room.deepCopy().apply { add("user", member) }, client.sessionId)
        }
    }

    private fun leave(room: Room, client: SocketIOClient) {
        val member = room.members.remove(client.sessionId) ?: return
        toMembers(room, "userLeaveRoom", room.room.deepCopy().apply { add("user", member) })
        if (room.members.size < 2) close(room, "closeRoom")
    }

    private fun close(room: Room, id: String) {
        rooms.remove(room.room["roomId"].asString)
        toMembers(room, id, room.room)
        state.project(room.room["project"].asString)?.let { p ->
            state.members(p).forEach { m ->
                video.allClients.filter { username(it) == m["username"].asString && it.sessionId !in room.members }
                    .forEach { it.send("meeting", room.room.deepCopy().apply { addProperty("id", id) }) }
            }
        }
    }

    private fun toMembers(room: Room, id: String, message: JsonObject, except: UUID? = null) =
        room.members.keys.filter { it != except }.mapNotNull { video.getClient(it) }
            .forEach { it.send("meeting", message.deepCopy().apply { addProperty("id", id) }) }

    /**
     * A device's call requests: a call goes into the queue; a cancel or complete ends its open call.
     */
    private fun request(message: JsonObject) {
        val robotId = message["robotId"]?.asString ?: return
        when (message["event"]?.asString) {
            "call" -> backend.call(message)
            "cancel", "complete" -> state.calls.lastOrNull { it["robotId"].asString == robotId && !it.has("completedTime") }
                ?.let { backend.endCall(it, message["event"].asString) }
        }
    }
}
