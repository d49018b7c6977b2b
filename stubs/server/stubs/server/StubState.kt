/*
 * Stand-in for the servers that the app talks to: the state that the care backend, the
 * signalling and the chat replacements share, in memory. reset() loads the seed file
 * (stubs/server/seed.json: client credentials, hospitals and departments, a kiosk and its user,
 * app versions, an announcement).
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID

class StubState {
    val clients = mutableMapOf<String, String>()
    val clientTokens = mutableSetOf<String>()
    val users = mutableMapOf<String, JsonObject>()
    val userTokens = mutableMapOf<String, String>()
    val codes = mutableMapOf<String, String>()
    val projects = mutableListOf<JsonObject>()
    val robots = mutableMapOf<String, JsonObject>()
    val calls = mutableListOf<JsonObject>()
    val notifications = mutableListOf<JsonObject>()
    val readNotifications = mutableMapOf<String, MutableSet<String>>()
    val userPush = mutableMapOf<String, JsonObject>()
    val robotPush = mutableMapOf<String, JsonObject>()
    val chatCredentials = mutableMapOf<String, JsonObject>()
    val photos = mutableMapOf<String, ByteArray>()
    val healthData = mutableListOf<JsonObject>()
    val chatMessages = mutableMapOf<String, MutableList<JsonObject>>()
    val chatFiles = mutableMapOf<String, ByteArray>()
    val chatPushTokens = mutableMapOf<String, JsonObject>()
    val chatRead = mutableMapOf<String, MutableMap<String, Int>>()
    val chatStreams = mutableMapOf<String, MutableSet<String>>()
    val kiosks = mutableMapOf<String, String>()
    var versions = JsonObject()
    var defaultRole = JsonObject()
    /**
     * A chat REST call ("POST chat.sendMessage") whose next answer is lost: it is done, never answered.
     */
    @Volatile var chatAnswerLost: String? = null

    /**
     * While set, the backend's address drops each request unanswered, as with no network.
     */
    @Volatile var unreachable = false
    private var nextId = 1

    @Synchronized
    fun reset() {
        listOf(clients, users, userTokens, codes, robots, readNotifications, userPush, robotPush,
            chatCredentials, photos, kiosks, chatMessages, chatFiles, chatPushTokens, chatRead, chatStreams).forEach { it.clear() }
        clientTokens.clear()
        listOf(projects, calls, notifications, healthData).forEach { it.clear() }
        nextId = 1
        chatAnswerLost = null
        unreachable = false
        val seed = JsonParser().parse(File("stubs/server/seed.json").readText()).asJsonObject
        seed["clients"].asJsonArray.forEach {
            clients[it.asJsonObject["client_id"].asString] = it.asJsonObject["client_secret"].asString
        }
        defaultRole = seed["defaultRole"].asJsonObject
        seed["projects"].asJsonArray.forEach { addProject(it.asString, null) }
        seed["users"].asJsonArray.forEach { addUser(it.asJsonObject.deepCopy()) }
        seed["kiosks"].asJsonArray.map { it.asJsonObject }.forEach {
            kiosks[it["serial"].asString + "/" + it["appId"].asString] = it["username"].asString
        }
        versions = seed["versions"].asJsonObject
        seed["notifications"].asJsonArray.forEach { notifications.add(it.asJsonObject) }
    }

    fun newId(): String = (nextId++).toString()

    fun newToken(): String = UUID.randomUUID().toString()

    /**
     * A user gets a token (its session) and the default role when it is made.
     */
    fun addUser(user: JsonObject): JsonObject {
        user.addProperty("_id", newId())
        if (!user.has("verify")) user.addProperty("verify", false)
        user.add("role", defaultRole.deepCopy())
        val token = newToken()
        user.addProperty("token", token)
        users[user["username"].asString] = user
        userTokens[token] = user["username"].asString
        return user
    }

    fun addProject(path: String, owner: String?): JsonObject {
        val project = JsonObject().apply {
            addProperty("_id", newId())
            addProperty("name", path.substringAfterLast(">"))
            addProperty("path", path)
            add("members", JsonArray())
        }
        owner?.let { project.add("owner", publicUser(it)) }
        projects.add(project)
        return project
    }

    fun project(path: String): JsonObject? = projects.firstOrNull { it["path"].asString == path }

    fun members(project: JsonObject): List<JsonObject> = project["members"].asJsonArray.map { it.asJsonObject }

    fun member(project: JsonObject, username: String): JsonObject? =
        members(project).firstOrNull { it["username"].asString == username }

    fun isApproved(project: JsonObject, username: String): Boolean =
        member(project, username)?.get("status")?.asString == "approved"

    /**
     * A user as others see it: no password, no token.
     */
    fun publicUser(username: String): JsonObject? = users[username]?.deepCopy()?.apply {
        remove("password")
        remove("token")
    }

    /**
     * A user with the projects it is a member of, each with the user's own status and actor.
     */
    fun userWithProjects(username: String, withToken: Boolean): JsonObject? {
        val user = (if (withToken) users[username]?.deepCopy()?.apply { remove("password") } else publicUser(username))
            ?: return null
        val projectList = JsonArray()
        projects.forEach { project ->
            member(project, username)?.let { member ->
                projectList.add(project.deepCopy().apply {
                    add("status", member["status"])
                    add("actor", member["actor"])
                })
            }
        }
        user.add("projectList", projectList)
        return user
    }

    /**
     * The code that a text message would bring the user.
     */
    @Synchronized
    fun code(username: String): String? = codes[username]
}
