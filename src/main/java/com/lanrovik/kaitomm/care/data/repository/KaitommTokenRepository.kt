/*
 * Keeps the signed-in session in shared preferences through SharePreferenceWrapper, with two
 * tokens also cached in memory. saveUser or savePatientData fills the user keys, writes the user
 * record as Gson JSON and sets the role. The getters read those keys back, falling back to empty
 * strings or an empty JSON object. removeUserData clears these keys, but the robot id, profile
 * photo URL and client token stay until set or removed on their own.
 */
package com.lanrovik.kaitomm.care.data.repository

import android.content.Context
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.UserInterface
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.response.UserResponse
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.chat.SharePreferenceWrapper

object KaitommTokenRepository {
    private const val KAITOMM_TOKEN_KEY = "kaitom-token"
    private const val TOKEN_KEY = "kaitom-health-token"
    private const val PROJECT_KEY = "kaitomm-health-project"
    private const val USERNAME_KEY = "kaitomm-health-username"
    private const val NAME_KEY = "kaitomm-health-name"
    private const val USER_DATA_KEY = "kaitomm-health-user-data"
    private const val PROFILE_PHOTO_URL = "profile-profile-url"
    private const val FIRST_TIME = "firstTime"
    private const val ROLE_KEY = "kaitomm-health-role"
    private const val ROBOT_ID = "robot-id"

    private val firebaseRepository: FirebaseRepository by lazy {
        FirebaseRepository()
    }

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * The user token (getToken) and the client token (getKaitommToken) are cached apart, each
     * until its remove clears it.
     */
    private var currentToken: String? = null
    private var currentKaitommToken: String? = null

    /**
     * The getter always reads the stored URL, not the backing field. The setter writes only
     * non-null values, so assigning null leaves the last stored URL in place.
     */
    var profilePhotoUrl: String? = null
        get() {
            return SharePreferenceWrapper.getString(PROFILE_PHOTO_URL)
        }
        set(value) {
            field = value
            value?.let { SharePreferenceWrapper.putString(PROFILE_PHOTO_URL, it) }
        }

    private var firstName: String? = null
    private var lastName: String? = null

    /**
     * Built from the in-memory names, so it reflects only what saveUser set in this process.
     */
    val fullName: String
        get() = "$firstName $lastName"

    fun setKaitommToken(token: String) {
        currentKaitommToken = token
        SharePreferenceWrapper.putString(KAITOMM_TOKEN_KEY, token)
    }

    fun getKaitommToken(): String {
        // The first call reads preferences and caches the result; later calls return the cached
        // value until removeKaitommToken clears it.
        currentKaitommToken = currentKaitommToken ?: SharePreferenceWrapper.getString(KAITOMM_TOKEN_KEY)
        return currentKaitommToken!!
    }

    fun removeKaitommToken(token: String) {
        currentKaitommToken = null
        return SharePreferenceWrapper.remove(KAITOMM_TOKEN_KEY)
    }

    fun setToken(token: String) {
        currentToken = token
        SharePreferenceWrapper.putString(TOKEN_KEY, token)
    }

    fun getToken(): String {
        currentToken = currentToken ?: SharePreferenceWrapper.getString(TOKEN_KEY)
        return currentToken!!
    }

    fun removeToken() {
        currentToken = null
        SharePreferenceWrapper.remove(TOKEN_KEY)
    }

    /**
     * username and project must be non-null, since both are asserted. name and token are stored
     * only when present, so an absent one keeps any earlier value. The robot id is set to the
     * username.
     */
    fun saveUser(context: Context, userData: UserInterface, role: Role = Role.NURSE) {
        firebaseRepository.getFireBaseToken(context)
        firstName = userData.firstName
        lastName = userData.lastName
        setRobotId(userData.username!!)
        profilePhotoUrl = userData.profilePhoto?.original?.url
        SharePreferenceWrapper.putString(USERNAME_KEY, userData.username!!)
        SharePreferenceWrapper.putString(PROJECT_KEY, userData.project!!)
        userData.name?.let {
            SharePreferenceWrapper.putString(
                NAME_KEY,
                it
            )
        }
        // For a UserResponse, convertUserData reads the role from the record already stored, so
        // this must run before the next line overwrites that record.
        val json = gson.toJson(userData.convertUserData())
        SharePreferenceWrapper.putString(USER_DATA_KEY, json)
        userData.token?.let { setToken(it) }

        setRole(role)
    }

    // A UserResponse keeps the role of the user data already stored
    private fun UserInterface.convertUserData(): UserModel {
        return when (this) {
            is UserModel -> this
            is UserResponse -> {
                val model = UserModel(this)
                model.role = getUserData().role
                model
            }
            else -> UserModel()
        }
    }

    fun removeUserData() {
        // Unsubscribing must come first, because getProject has to find the project before
        // PROJECT_KEY is removed below.
        firebaseRepository.unsubscribeProject(getProject())
        SharePreferenceWrapper.remove(USERNAME_KEY)
        SharePreferenceWrapper.remove(PROJECT_KEY)
        SharePreferenceWrapper.remove(NAME_KEY)
        SharePreferenceWrapper.remove(USER_DATA_KEY)
        SharePreferenceWrapper.remove(FIRST_TIME)
        removeToken()
        removeRole()
    }

    /**
     * Stores a patient session under the same project, name and record keys as a user. Username
     * and token are left untouched.
     */
    fun savePatientData(context: Context, data: ContactModel) {
        firebaseRepository.getFireBaseToken(context)

        SharePreferenceWrapper.putString(PROJECT_KEY, data.project!!)

        SharePreferenceWrapper.putString(NAME_KEY, data.name!!)

        // The ContactModel JSON shares USER_DATA_KEY, so getUserData later parses it as a
        // UserModel.
        val json = gson.toJson(data)
        SharePreferenceWrapper.putString(USER_DATA_KEY, json)
        setRole(Role.HOSPITAL_PATIENT)
    }

    fun getRobotId(): String {
        return SharePreferenceWrapper.getString(ROBOT_ID, "")
    }

    fun setRobotId(robotId: String) {
        SharePreferenceWrapper.putString(ROBOT_ID, robotId)
    }

    fun getUsername(): String {
        return SharePreferenceWrapper.getString(USERNAME_KEY, "")
    }

    fun getProject(): String {
        return SharePreferenceWrapper.getString(PROJECT_KEY, "")
    }

    fun getHospital(): String {
        // Prefixes a fixed Thai word to the stored project; with no project stored, only the word
        // is returned.
        return "โรงพยาบาล" + SharePreferenceWrapper.getString(PROJECT_KEY, "")
    }

    fun getName(): String {
        return SharePreferenceWrapper.getString(NAME_KEY, "")
    }

    fun getPairName(): Pair<String, String>? {
        val user = getUserData()
        // Callers get both name parts or null, never just one.
        return if (user.firstName.isNullOrBlank() || user.lastName.isNullOrBlank()) {
            null
        } else {
            Pair(user.firstName!!, user.lastName!!)
        }
    }

    fun getUserData(): UserModel {
        // With the "{}" default, an empty store yields a UserModel parsed from an empty JSON
        // object rather than null.
        return gson.fromJson(
            SharePreferenceWrapper.getString(
                USER_DATA_KEY,
                "{}"
            ), UserModel::class.java
        )
    }

    fun setUserData(data: UserModel) {
        // data is already a UserModel, so convertUserData returns it unchanged.
        val json = gson.toJson(data.convertUserData())
        SharePreferenceWrapper.putString(USER_DATA_KEY, json)
    }

    fun setRole(role: Role) {
        SharePreferenceWrapper.putString(ROLE_KEY, role.name)
    }

    fun getRole(): Role? {
        // setRole stores the enum name. A blank value means no role, and valueOf maps any other
        // value back to its constant.
        val roleStr = SharePreferenceWrapper.getString(ROLE_KEY, "")
        if (roleStr.isBlank()) {
            return null
        }
        return Role.valueOf(roleStr)
    }

    fun removeRole() {
        SharePreferenceWrapper.remove(ROLE_KEY)
    }

    fun getVideoId(): String {
        return "0"
    }
}
