/*
 * Stand-in for the care backend's REST API (https://robot-service.example), which can't be had
 * here: the endpoints that RemoteService calls, doing their work on StubState. Users log in by
 * phone number and a one-time code; projects are paths joined by ">" (hospital > department >
 * group), and their members are requested (by themselves or by a member who invites them) until
 * approved; bedside devices ("robots") belong to a project; calls from them wait in a queue.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.util.Random

/**
 * Answers the app's REST calls by reading and changing the shared StubState. dispatch first offers
 * each request to the chat server and serves stored photos. It then parses the JSON body and
 * Bearer token, and route turns the method and path into a key that picks a handler. Handlers
 * report errors by throwing Reply through fail, which dispatch turns into a JSON error response
 * with that status. Sessions come from login or passwordLogin and resolve to a caller through
 * state.userTokens, while the first login needs a client token from clientToken. Changes to calls,
 * robots and memberships go out through the three callbacks, which do nothing until replaced.
 */
class CareBackend(private val state: StubState, private val host: String) : Dispatcher() {
    /**
     * The chat server, which shares this address.
     */
    private val chat = ChatServer(state)

    /**
     * What the signalling replacement passes on to the apps.
     */
    var onCallChanged: (call: JsonObject) -> Unit = {}
    /**
     * Gets the robot after the update and the project it was in before, or null when it had none,
     * so a listener can tell a move.
     */
    var onRobotChanged: (robot: JsonObject, oldProject: String?) -> Unit = { _, _ -> }
    /**
     * Fired after a join request, approval, removal or project creation, with the user and project
     * path concerned.
     */
    var onMembershipChanged: (username: String, path: String) -> Unit = { _, _ -> }

    private val random = Random()

    /**
     * Thrown by fail to leave any handler at once; dispatch turns it into a response with this
     * status and body.
     */
    private class Reply(val code: Int, val body: JsonElement) : Exception()

    /**
     * Holds the state's lock for the whole request, so handlers never interleave with each other
     * or with other code synchronizing on the same object.
     */
    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(state) {
        // While state.unreachable is set, the connection drops after the request is read, so the
        // app sees a network failure rather than a status.
        if (state.unreachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val url = request.requestUrl!!
        val path = url.pathSegments()
        // The chat server answers first; a null from it means the path is not its own.
        chat.dispatch(request)?.let { return it }
        // Photos are served before the body is read and need no token; a name with no stored photo
        // gives 404.
        if (request.method == "GET" && path[0] == "photos") {
            val photo = state.photos[path[1]] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(photo))
        }
        val body = request.body.readByteArray()
        // Only a non-empty body sent as JSON is parsed; form uploads and empty bodies leave an
        // empty object, and the raw bytes still go to route.
        val json = if (body.isNotEmpty() && request.getHeader("Content-Type")?.startsWith("application/json") == true)
            JsonParser().parse(String(body)).asJsonObject else JsonObject()
        // A missing or unknown token leaves caller null, and handlers that need a user reject that
        // with 401 through signedIn.
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val caller = state.userTokens[token]
        try {
            val result = route(request.method!!, path, url.queryParameter("depth"), url.queryParameter("name"),
                url.queryParameter("path"), url.queryParameter("project"), json, body, request, token, caller)
            MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString())
        } catch (reply: Reply) {
            MockResponse().setResponseCode(reply.code).setHeader("Content-Type", "application/json")
                .setBody(reply.body.toString())
        }
    }

    private fun route(
        method: String, path: List<String>, depth: String?, name: String?, projectPath: String?,
        robotProject: String?, json: JsonObject, raw: ByteArray, request: RecordedRequest,
        token: String?, caller: String?
    ): JsonElement {
        val key = method + " " + path.mapIndexed { i, s -> if (i == 0 || s in FIXED) s else "*" }.joinToString("/")
        return when (key) {
            "POST token" -> clientToken(json)
            "POST users" -> login(json, token)
            "POST users/login" -> passwordLogin(json)
            "GET users/me" -> state.userWithProjects(signedIn(caller), true)!!
            "GET users/*" -> state.publicUser(path[1]) ?: fail(404, "no such user")
            "GET users/*/otp" -> makeCode(self(caller, path[1]))
            "PUT users/*" -> updateUser(self(caller, path[1]), json)
            "POST users/*/register_push" -> registerPush(state.userPush, self(caller, path[1]), json)
            "POST users/*/profile_photo" -> savePhoto(self(caller, path[1]), raw, request)
            "POST users/*/projects/*" -> join(signedIn(caller), path[1], path[3], json)
            "PUT users/*/projects/*" -> approve(signedIn(caller), path[1], path[3])
            "DELETE users/*/projects/*" -> leave(signedIn(caller), path[1], path[3])
            "GET projects" -> listProjects(depth, name, projectPath)
            "GET projects/*" -> state.projects.firstOrNull { it["_id"].asString == path[1] } ?: fail(404, "no such project")
            "POST projects" -> createProject(signedIn(caller), json)
            "GET robots" -> JsonObject().apply {
                // Robots are keyed by robotId and kept only when their project equals the project
                // query value.
                state.robots.values.filter { it["project"]?.asString == robotProject }.forEach { add(it["robotId"].asString, it) }
            }
            "GET robots/*" -> state.robots[path[1]] ?: fail(404, "no such robot")
            "PUT robots/*" -> updateRobot(path[1], json)
            "POST robots/*/register_push" -> registerPush(state.robotPush, robot(token, path[1]), json)
            "GET kiosks/*/users/*" -> kioskUser(path[1], path[3])
            "GET queues/call" -> queue(robotProject)
            "POST queues/call" -> call(json)
            "POST queues/call/join" -> joinCall(json)
            "POST queues/call/connected" -> callStep(json, "connectedTime")
            "POST queues/call/complete" -> callStep(json, "completedTime")
            "GET notifications/broadcast" -> broadcasts(signedIn(caller))
            "POST notifications/*/read" -> markRead(signedIn(caller), path[1])
            "POST chats/login" -> chatLogin(signedIn(caller))
            "POST health_data" -> healthData(json)
            "GET version/*" -> state.versions[path[1]] ?: fail(404, "no such application")
            else -> fail(404, "no such endpoint: $method /${path.joinToString("/")}")
        }
    }

    /**
     * Returns Nothing, so callers can use it after ?: or in an if as an exit.
     */
    private fun fail(code: Int, error: String): Nothing =
        throw Reply(code, JsonObject().apply { addProperty("error", error) })

    private fun signedIn(caller: String?): String = caller ?: fail(401, "sign in first")

    /**
     * Passes only for the signed-in user named in the path: no session gives 401, and anyone else
     * gets 403.
     */
    private fun self(caller: String?, username: String): String =
        if (signedIn(caller) == username) username else fail(403, "not this user")

    private fun clientToken(json: JsonObject): JsonElement {
        val id = json["client_id"]?.asString
        // A request with no client_id fails; otherwise the secret stored for that id is compared
        // with the one sent.
        if (id == null || state.clients[id] != json["client_secret"]?.asString) fail(401, "unknown client")
        val token = state.newToken()
        // Only access tokens are remembered; login accepts them, and robot() accepts them for
        // device push registration.
        state.clientTokens.add(token)
        return JsonObject().apply {
            addProperty("access_token", token)
            addProperty("token_type", "Bearer")
            addProperty("expires_in", 3600)
            addProperty("refresh_token", state.newToken())
        }
    }

    /**
     * A new phone number gets a user and a session; the code comes on request. A known one gets a
     * new session and, at once, a code.
     */
    private fun login(json: JsonObject, token: String?): JsonElement {
        // The bearer here must be a client token from POST token; a user session is refused.
        if (token !in state.clientTokens) fail(401, "client token needed")
        val username = json["username"]?.asString ?: fail(400, "username needed")
        val user = state.users[username]
        if (user == null) {
            // A new user gets the sent password (JsonNull when absent) and an empty project; the
            // token in the reply is whatever addUser put on the record.
            val created = state.addUser(JsonObject().apply {
                addProperty("username", username)
                add("password", json["password"])
                addProperty("project", "")
            })
            return JsonObject().apply {
                addProperty("username", username)
                add("token", created["token"])
            }
        }
        // A known user gets a fresh session token; earlier tokens stay in userTokens and keep
        // working.
        startSession(username, user)
        // The stored password is replaced by this request's, so passwordLogin later checks against
        // the last one sent here.
        user.add("password", json["password"])
        // Replaces any earlier code, which then stops matching.
        makeCode(username)
        return state.userWithProjects(username, true)!!
    }

    /**
     * A known user signs in by her password and gets a new session.
     */
    private fun passwordLogin(json: JsonObject): JsonElement {
        val username = json["username"]?.asString ?: fail(400, "username needed")
        val user = state.users[username] ?: fail(401, "wrong username or password")
        // Passwords compare as JSON values, so a number and a string of the same digits differ.
        if (user["password"] == null || user["password"] != json["password"]) fail(401, "wrong username or password")
        startSession(username, user)
        return state.userWithProjects(username, true)!!
    }

    private fun startSession(username: String, user: JsonObject) {
        val session = state.newToken()
        state.userTokens[session] = username
        // The newest session is written onto the user record, so replies carrying the user include
        // it.
        user.addProperty("token", session)
    }

    private fun makeCode(username: String): JsonElement {
        // Six digits, zero-padded: nextInt giving 4217 stores "004217". The code is only kept
        // here, by user, for updateUser to check.
        state.codes[username] = String.format("%06d", random.nextInt(1000000))
        return JsonObject().apply { addProperty("sent", true) }
    }

    /**
     * With an "otp" the code is checked and the user verified; otherwise the profile's fields are
     * updated (a user's name, sign-in and role stay as the backend keeps them).
     */
    private fun updateUser(username: String, json: JsonObject): JsonElement {
        val user = state.users[username]!!
        if (json.has("otp")) {
            // A missing or different code gives 400 and leaves the stored code in place for
            // another try.
            if (state.codes[username] == null || state.codes[username] != json["otp"].asString) {
                fail(400, "wrong code")
            }
            // Removing the code makes each one single-use.
            state.codes.remove(username)
            user.addProperty("verify", true)
            if (!user.has("project")) user.addProperty("project", "")
        } else {
            // Every other field sent overwrites the stored one; keys in KEPT are dropped without
            // an error.
            json.entrySet().filter { it.key !in KEPT }.forEach { user.add(it.key, it.value) }
        }
        return state.userWithProjects(username, true)!!
    }

    private fun registerPush(registrations: MutableMap<String, JsonObject>, id: String, json: JsonObject): JsonElement {
        // The whole request object is stored, replacing any earlier registration for this id.
        if (json["register_id"] == null) fail(400, "register_id needed")
        registrations[id] = json
        return JsonObject().apply { addProperty("success", true) }
    }

    /**
     * Keeps the first file part of the form and serves it at /photos/{username}.
     */
    private fun savePhoto(username: String, raw: ByteArray, request: RecordedRequest): JsonElement {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: ""
        // ISO-8859-1 maps each byte to one char and back, so image bytes survive the string split
        // unchanged.
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("filename=") } ?: fail(400, "file needed")
        // The file bytes start after the blank line that ends the part's headers; the CRLF before
        // the next boundary is removed.
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        state.photos[username] = content.toByteArray(Charsets.ISO_8859_1)
        val photo = JsonObject().apply {
            // The URL is built on host, so the photo comes back through the photos branch of
            // dispatch.
            add("original", JsonObject().apply { addProperty("url", "$host/photos/$username") })
        }
        state.users[username]!!.add("profilePhoto", photo)
        return photo
    }

    private fun listProjects(depth: String?, hospital: String?, path: String?): JsonElement {
        // Filters combine with and; a missing or empty one is ignored. depth counts path parts
        // ("H>ICU>A" has depth 3), and name matches only the first part.
        val list = state.projects.filter { project ->
            val parts = project["path"].asString.split(">")
            (depth.isNullOrEmpty() || parts.size == depth.toInt()) &&
                (hospital.isNullOrEmpty() || parts[0] == hospital) &&
                (path.isNullOrEmpty() || project["path"].asString == path)
        }
        return JsonArray().apply { list.forEach { add(it) } }
    }

    /**
     * A group is made under an existing project by a user whose role may modify projects; its
     * maker is its first approved member.
     */
    private fun createProject(caller: String, json: JsonObject): JsonElement {
        // An empty or missing parent makes a top-level project named name.
        val parent = json["parent"]?.asString ?: ""
        val name = json["name"]?.asString ?: fail(400, "name needed")
        // True only when the caller's role lists a resource with resourceId project whose
        // permissions include modify; no role leaves null, which fails below.
        val canModify = state.users[caller]!!["role"]?.asJsonObject?.get("resources")?.asJsonArray
            ?.map { it.asJsonObject }
            ?.any { it["resourceId"].asString == "project" && it["permissions"].asJsonArray.any { p -> p.asString == "modify" } }
        // The parent is checked before permission, so a missing parent gives 404 even to a caller
        // without rights.
        if (parent.isNotEmpty() && state.project(parent) == null) fail(404, "Data Not Found")
        if (canModify != true) fail(403, "Only admin or project member is allowed to create child project")
        val path = if (parent.isEmpty()) name else "$parent>$name"
        if (state.project(path) != null) fail(409, "project exists: $path")
        val project = state.addProject(path, caller)
        project["members"].asJsonArray.add(member(caller, "approved", caller, null))
        onMembershipChanged(caller, path)
        return project
    }

    private fun member(username: String, status: String, actor: String, params: JsonElement?) = JsonObject().apply {
        addProperty("username", username)
        // A user without a name field gets first and last name joined; an unknown username gets no
        // name at all.
        state.users[username]?.let { add("name", it["name"] ?: JsonPrimitive(displayName(it))) }
        addProperty("status", status)
        addProperty("actor", actor)
        params?.let { add("params", it) }
    }

    /**
     * Missing parts are skipped: firstName Ann alone gives "Ann", and neither gives an empty
     * string.
     */
    private fun displayName(user: JsonObject): String =
        listOfNotNull(user["firstName"]?.asString, user["lastName"]?.asString).joinToString(" ")

    /**
     * The caller asks to join, or a member invites another user; both wait for approval.
     */
    private fun join(caller: String, username: String, path: String, params: JsonObject): JsonElement {
        val project = state.project(path) ?: fail(404, "no such project: $path")
        if (state.users[username] == null) fail(404, "no such user")
        // Anyone may request for themselves; naming another user needs the caller to be an
        // approved member.
        if (caller != username && !state.isApproved(project, caller)) fail(403, "only members invite")
        // An existing entry in any status is left as it is, so a repeat request changes nothing
        // but still fires onMembershipChanged.
        if (state.member(project, username) == null) {
            project["members"].asJsonArray.add(member(username, "requested", caller, params))
        }
        onMembershipChanged(username, path)
        return state.userWithProjects(username, false)!!
    }

    /**
     * An invited user accepts, or a member approves a user's own request.
     */
    private fun approve(caller: String, username: String, path: String): JsonElement {
        val project = state.project(path) ?: fail(404, "no such project: $path")
        val member = state.member(project, username) ?: fail(404, "not requested")
        val actor = member["actor"].asString
        // The other side must approve: if Bob invited Ann (actor Bob), only Ann may accept; if Ann
        // asked (actor Ann), only an approved member other than Ann may approve.
        val allowed = if (caller == username) actor != username else actor == username && state.isApproved(project, caller)
        if (!allowed) fail(403, "not allowed to approve")
        member.addProperty("status", "approved")
        onMembershipChanged(username, path)
        return state.userWithProjects(username, false)!!
    }

    private fun leave(caller: String, username: String, path: String): JsonElement {
        val project = state.project(path) ?: fail(404, "no such project: $path")
        if (caller != username && !state.isApproved(project, caller)) fail(403, "only members remove")
        // Every entry for the user goes, whatever its status; a user who was not a member gives no
        // error.
        project["members"].asJsonArray.removeAll { it.asJsonObject["username"].asString == username }
        onMembershipChanged(username, path)
        return state.userWithProjects(username, false)!!
    }

    private fun updateRobot(robotId: String, json: JsonObject): JsonElement {
        // An unknown id creates the robot with an empty videos object, so PUT also registers new
        // devices.
        val robot = state.robots.getOrPut(robotId) {
            JsonObject().apply {
                addProperty("robotId", robotId)
                add("videos", JsonObject())
            }
        }
        // Read before the merge so onRobotChanged can compare; a JSON null project counts as none.
        val oldProject = robot["project"]?.takeIf { !it.isJsonNull }?.asString
        // robotId is skipped, so the record keeps the id it is stored under.
        json.entrySet().filter { it.key != "robotId" }.forEach { robot.add(it.key, it.value) }
        onRobotChanged(robot, oldProject)
        return robot
    }

    private fun robot(token: String?, robotId: String): String {
        // Either a client token or a user session will do, and the robot must already exist.
        if (token !in state.clientTokens && token !in state.userTokens) fail(401, "token needed")
        return if (state.robots.containsKey(robotId)) robotId else fail(404, "no such robot")
    }

    private fun kioskUser(serial: String, appId: String): JsonElement {
        val username = state.kiosks["$serial/$appId"] ?: fail(404, "no user for this kiosk")
        return state.userWithProjects(username, true)!!
    }

    private fun queue(project: String?): JsonElement = JsonArray().apply {
        // A call stays queued until it has a completedTime, which endCall sets for both complete
        // and cancel.
        state.calls.filter { it["project"]?.asString == project && !it.has("completedTime") }.forEach { add(it) }
    }

    /**
     * A call to or from a bedside device (or a home patient, whose robot id is the username); a
     * nurse's call is forced to that nurse.
     */
    fun call(json: JsonObject): JsonObject {
        val robotId = json["robotId"]?.asString ?: fail(400, "robotId needed")
        // With no robot of that id, a user of that name stands in, named by displayName; neither
        // gives 404.
        val robot = state.robots[robotId] ?: state.users[robotId]?.let { user ->
            JsonObject().apply { addProperty("name", displayName(user)) }
        } ?: fail(404, "no such robot")
        val call = JsonObject().apply {
            addProperty("jobId", state.newId().toInt())
            addProperty("event", "call")
            addProperty("robotId", robotId)
            add("robotName", robot["name"])
            add("username", json["username"])
            add("project", json["project"] ?: robot["project"])
            // Without params, force names the username sent, pinning the call to that nurse;
            // served is set false either way, also on a sent params object.
            add("params", (json["params"]?.asJsonObject ?: JsonObject().apply { add("force", json["username"]) })
                .apply { addProperty("served", false) })
        }
        // The call stays in state.calls after it ends; only queue leaves finished ones out.
        state.calls.add(call)
        onCallChanged(call)
        return call
    }

    private fun findCall(json: JsonObject): JsonObject {
        val jobId = json["jobId"]?.asInt ?: fail(400, "jobId needed")
        return state.calls.firstOrNull { it["jobId"].asInt == jobId } ?: fail(404, "no such call")
    }

    private fun joinCall(json: JsonObject): JsonElement {
        val call = findCall(json)
        val params = call["params"].asJsonObject
        // The first nurse to join wins: a served call can be rejoined only by the nurse who holds
        // it, and anyone else gets 409.
        if (params["served"].asBoolean && call["username"]?.asString != json["username"]?.asString) {
            fail(409, "answered by another nurse")
        }
        params.addProperty("served", true)
        call.add("username", json["username"])
        // A change of a call goes out under its own event: only a new call is a "call".
        call.addProperty("event", "join")
        onCallChanged(call)
        // Replies with the JSON string "joined", not an object.
        return JsonPrimitive("joined")
    }

    private fun callStep(json: JsonObject, step: String): JsonElement {
        val call = findCall(json)
        // Completion goes through endCall; any other step stamps that field with epoch
        // milliseconds as text and sends event connected.
        if (step == "completedTime") endCall(call, "complete") else {
            call.addProperty(step, System.currentTimeMillis().toString())
            call.addProperty("event", "connected")
            onCallChanged(call)
        }
        return JsonPrimitive(step)
    }

    /**
     * A call ends as "complete" or "cancel".
     */
    fun endCall(call: JsonObject, event: String) {
        // Setting completedTime drops the call from queue; ending it again restamps the time and
        // sends the event again.
        call.addProperty("completedTime", System.currentTimeMillis().toString())
        call.addProperty("event", event)
        onCallChanged(call)
    }

    private fun broadcasts(caller: String): JsonElement = JsonArray().apply {
        // Read ids are kept per user, so each user sees every notification until marking it read.
        val read = state.readNotifications[caller] ?: emptySet<String>()
        state.notifications.filter { it["id"].asString !in read }.forEach { add(it) }
    }

    private fun markRead(caller: String, id: String): JsonElement {
        val notification = state.notifications.firstOrNull { it["id"].asString == id } ?: fail(404, "no such notification")
        // Marking twice keeps one entry; the notification itself is returned.
        state.readNotifications.getOrPut(caller) { mutableSetOf() }.add(id)
        return notification
    }

    /**
     * The chat server's credentials for the user, made at the first login.
     */
    private fun chatLogin(caller: String): JsonElement = state.chatCredentials.getOrPut(caller) {
        // Made on the first call and returned unchanged afterwards; userId is chat- plus the
        // user's _id.
        JsonObject().apply {
            addProperty("userId", "chat-" + state.users[caller]!!["_id"].asString)
            addProperty("authToken", state.newToken())
        }
    }

    /**
     * "bad" when any reading lies outside the usual adult range.
     */
    private fun healthData(json: JsonObject): JsonElement {
        val data = json["data"]?.asJsonObject ?: fail(400, "data needed")
        // The request is stored whatever the result.
        state.healthData.add(json)
        // Readings missing from data are skipped and the ranges are inclusive: temp 37.5 gives
        // bad, while pulse 72 alone gives good.
        val bad = HEALTH_RANGES.any { (name, range) -> data[name]?.asDouble?.let { it !in range } ?: false }
        return JsonObject().apply { addProperty("status", if (bad) "bad" else "good") }
    }

    companion object {
        /**
         * Segment values kept literally in route keys.
         */
        private val FIXED = setOf("me", "otp", "register_push", "profile_photo", "projects", "users", "call",
            "join", "connected", "complete", "read", "broadcast", "login")
        /**
         * Fields that a profile update cannot change.
         */
        private val KEPT = setOf("username", "password", "token", "verify", "role", "_id", "projectList")

        /**
         * The usual ranges of an adult at rest.
         */
        val HEALTH_RANGES = mapOf(
            "temp" to 36.1..37.2,
            "pulse" to 60.0..100.0,
            "respiratoryRate" to 12.0..20.0,
            "bloodOximeter" to 95.0..100.0,
            "bloodPressure.sys" to 90.0..120.0,
            "bloodPressure.dia" to 60.0..80.0
        )
    }
}
