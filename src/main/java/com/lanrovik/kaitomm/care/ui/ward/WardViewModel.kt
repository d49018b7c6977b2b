/*
 * Fetches ward data from the remote service with asynchronous Retrofit calls and publishes the
 * results into LiveData fields that screens observe. The calls share state. getGroupByPath and
 * getGroupById set projectPath and projectId, and most other calls then use these as their
 * defaults, so a group should be loaded first. listContacts merges two sources: approved group
 * members, which have a null robotId, and robots from getRobotList. After either source changes
 * it, the optional ContactInterface listener is told. Retrofit on Android runs these callbacks on
 * the main thread, which lets them assign .value directly.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.CreateProjectBody
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.response.UserResponse
import com.lanrovik.kaitomm.care.enum_.Status

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class WardViewModel : ViewModel() {

    var listCallQueuesModel = MutableLiveData<List<CallQueuesModel>>()
    /**
     * Holds group members and robots together; getRobotList tells robots apart by a non-null
     * robotId and keeps only the entries whose robotId is null.
     */
    var listContacts = MutableLiveData<ArrayList<ContactModel>>()
    var listProjectsModel = MutableLiveData<List<ProjectModel>>()
    var projectModel = MutableLiveData<ProjectModel>()
    /**
     * Stays null until setContactInterface is called, and until then the ?. calls skip change
     * notifications.
     */
    private var contactInterface: ContactInterface? = null
    /**
     * Used as the default path by several requests; getGroupByPath sets it from its argument and
     * getGroupById sets it from the fetched group.
     */
    var projectPath: String? = null
    var projectId: String? = null
    var callRobotId: String? = null
    var userData = MutableLiveData<UserModel?>()

    /**
     * Read from the repository on first access and then kept for the life of the ViewModel, so a
     * later change in the repository is not seen here.
     */
    val project: String by lazy {
        KaitommTokenRepository.getProject()
    }
    val username: String by lazy {
        KaitommTokenRepository.getUsername()
    }

    var showGroupQrDialog = MutableLiveData<ProjectModel?>()
    /**
     * Copies the currently loaded group into the dialog trigger; this posts null if no group has
     * been fetched yet.
     */
    fun setGroupQrDialog() {
        showGroupQrDialog.value = projectModel.value
    }

    /**
     * Only the map values are kept and the keys are dropped. For example, with two members and one
     * old robot in the list and two robots in the response, the list becomes the two members
     * followed by the two new robots.
     */
    fun getRobotList(path: String? = projectPath) {
        RemoteManager.getInstance().service.getRobotList(path).enqueue(object : Callback<Map<String, ContactModel>> {
            override fun onResponse(call: Call<Map<String, ContactModel>>, response: Response<Map<String, ContactModel>>) {
                if (response.isSuccessful) {
                    val body: Map<String, ContactModel>? = response.body()
                    Timber.w(Gson().toJson(body))
                    if (body != null) {
                        val localList: ArrayList<ContactModel> = arrayListOf()
                        for ((_, value) in body) {
                            localList.add(value)
                        }
                        // On the first load the robot list is taken as it is, with no members yet
                        // to preserve.
                        if (listContacts.value == null) {
                            listContacts.value = localList
                        } else {
                            // The robots listed now replace those shown, so renames and removals show.
                            listContacts.value = ArrayList(listContacts.value!!.filter { it.robotId == null } + localList)
                        }
                        // Listeners are notified only when a body arrived; an error response or a
                        // failure leaves the list and listener untouched.
                        contactInterface?.onContactChanged()
                    }
                } else {
                    Timber.e("n/a")
                }
            }

            override fun onFailure(call: Call<Map<String, ContactModel>>, t: Throwable) {
                Timber.e(t.toString())
            }
        })
    }

    /**
     * Appends only the entries whose robotId (or username, for members) is not already in
     * listContacts. For example, existing usernames a and b with incoming b and c add only c. If
     * listContacts is null, idList is null, the == false test fails for every entry, and nothing
     * is added. Duplicates inside localList itself are not removed.
     */
    private fun addUnique(localList: ArrayList<ContactModel>, isRobot: Boolean) {
        val idList: List<String?>?
        if (isRobot) {
            idList = listContacts.value?.map { it.robotId }
            val uniqueList = localList.filter { idList?.contains(it.robotId) == false }
            listContacts.value?.addAll(uniqueList)
            // addAll changes the list in place, which LiveData does not detect; assigning the same
            // list again makes observers fire.
            listContacts.value = listContacts.value!!
        } else {
            idList = listContacts.value?.map { it.username }
            val uniqueList = localList.filter { idList?.contains(it.username) == false }
            listContacts.value?.addAll(uniqueList)
            listContacts.value = listContacts.value!!
        }
    }

    /**
     * onComplete runs for any HTTP response, error codes included, but not when the request fails
     * outright.
     */
    fun updateRobot(
        robotId: String,
        contact: ContactModel,
        onComplete: (() -> Unit)? = null
    ) {
        RemoteManager.getInstance().service.updateRobot(robotId, contact)
            .enqueue(object : Callback<ContactModel> {
                override fun onResponse(
                    call: Call<ContactModel>,
                    response: Response<ContactModel>
                ) {
                    Timber.w("updateRobot Completed with response : $response")
                    onComplete?.run { onComplete() }
                }

                override fun onFailure(call: Call<ContactModel>, t: Throwable) {
                    Timber.e(t)

                }
            })
    }

    /**
     * Sends the same update request as updateRobot with a body built only from project = "".
     * onComplete follows the same rules as in updateRobot.
     */
    fun removeRobotFromProject(robotId: String, onComplete: (() -> Unit)? = null) {
        val body = ContactModel(project = "")
        RemoteManager.getInstance().service.updateRobot(robotId, body)
            .enqueue(object : Callback<ContactModel> {
                override fun onResponse(
                    call: Call<ContactModel>,
                    response: Response<ContactModel>
                ) {
                    Timber.w("removeRobotFromProject Completed with response : $response")
                    onComplete?.run { onComplete() }
                }

                override fun onFailure(call: Call<ContactModel>, t: Throwable) {
                    Timber.e(t)

                }
            })
    }

    /**
     * A successful non-null body replaces the whole queue list. A null body or an error keeps the
     * previous value.
     */
    fun getQueuesCall(projectPath: String? = this.projectPath) {
        RemoteManager.getInstance().service.getQueuesCall(projectPath)
            .enqueue(object : Callback<List<CallQueuesModel?>?> {
                override fun onResponse(
                    call: Call<List<CallQueuesModel?>?>,
                    response: Response<List<CallQueuesModel?>?>
                ) {
                    if (response.isSuccessful) {
                        val body: List<CallQueuesModel?>? = response.body()
                        Timber.w(Gson().toJson(body))
                        if (body != null) { //Set LiveList Value
                            listCallQueuesModel.value = body as List<CallQueuesModel>?
                        }
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<List<CallQueuesModel?>?>, t: Throwable) {
                    Timber.e(t.toString())
                }
            })
    }

    /**
     * A null path returns at once without a request. Otherwise the path is stored before the call
     * is made, so later calls that default to projectPath use it even if this request fails.
     */
    fun getGroupByPath(path: String? = projectPath) {
        if (path == null) return
        projectPath = path

        // Looks the group up within the user's project at depth "3" and uses only the first match.
        RemoteManager.getInstance().service.getProjectListByNamePathDepth(project, path, "3")
            .enqueue(object : Callback<List<ProjectModel>> {
                override fun onResponse(
                    call: Call<List<ProjectModel>>,
                    response: Response<List<ProjectModel>>
                )
                {
                    if (response.isSuccessful) {
                        val body = response.body()
                        Timber.w(Gson().toJson(body))
                        body.let { list ->
                            if (!list.isNullOrEmpty()){
                                // Takes the first group in the response and records its id, so
                                // getGroupById can later default to it.
                                projectModel.value = list[0]
                                projectId = projectModel.value!!.id
                                // Only members whose status equals the lower-case APPROVED name
                                // are shown as contacts; pending or other members are left out.
                                val member = projectModel.value!!.members!!.filter { it.status == Status.APPROVED.lowerCaseName }
                                if (listContacts.value == null) {
                                    listContacts.value = member as ArrayList<ContactModel>?
                                } else {
                                    // Members merge by username, so a member already listed, for
                                    // example from an earlier group load, is not added twice.
                                    addUnique(member as ArrayList<ContactModel>, false)
                                }
                                contactInterface?.onContactChanged()
                            }
                        }
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<List<ProjectModel>>, t: Throwable) {
                    Timber.e(t.toString())

                }
            })

    }

    /**
     * Mirrors getGroupByPath, but looks the group up by id and then sets projectPath from the
     * returned group. A null id returns without a request.
     */
    fun getGroupById(projectId: String? = this.projectId) {
        if (projectId == null) return
        this.projectId = projectId
        RemoteManager.getInstance().service.getGroupById(projectId)
            .enqueue(object : Callback<ProjectModel> {
                override fun onResponse(call: Call<ProjectModel>, response: Response<ProjectModel>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        Timber.w(Gson().toJson(body))
                        body?.let {
                            projectPath = it.path
                            projectModel.value = it
                            val member = projectModel.value!!.members!!.filter { it.status == Status.APPROVED.lowerCaseName }
                            if (listContacts.value == null) {
                                listContacts.value = member as ArrayList<ContactModel>?
                            } else {
                                addUnique(member as ArrayList<ContactModel>, false)
                            }
                            contactInterface?.onContactChanged()
                        }
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<ProjectModel>, t: Throwable) {
                    Timber.e(t.toString())

                }
            })
    }

    /**
     * Only logs the outcome and updates no LiveData, so the contact list keeps the user until
     * something reloads the group.
     */
    fun onDeleteUserInGroup(username: String, path: String? = projectPath) {
        RemoteManager.getInstance().service.onDeleteUserInGroup(username, path)
            .enqueue(object : Callback<UserResponse?> {
                override fun onResponse(
                    call: Call<UserResponse?>,
                    response: Response<UserResponse?>
                ) {
                    Timber.w("onDeleteUserInGroup Completed with response : $response")
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
                    Timber.e(t)

                }
            })
    }

    /**
     * The stored user is replaced only when the response is for the current user's username.
     * Editing another user's membership leaves the saved user as it was.
     */
    fun onEditUserInGroup(
        context: Context,
        username: String = this.username,
        path: String? = projectPath
    ) {
        RemoteManager.getInstance().service.onEditUserInGroup(username, path)
            .enqueue(object : Callback<UserResponse?> {
                override fun onResponse(
                    call: Call<UserResponse?>,
                    response: Response<UserResponse?>
                ) {
                    if (response.isSuccessful) {
                        val body: UserResponse? = response.body()
                        // Compares against the lazily loaded username of the ViewModel, not the
                        // username argument.
                        if (body != null && body.username == this@WardViewModel.username) {
                            KaitommTokenRepository.saveUser(context, body)
                        } else {
                            Timber.e("n/a")
                        }
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {

                }
            })
    }

    /**
     * An empty path with depth "3" asks for groups across the whole project. A successful non-null
     * result replaces listProjectsModel.
     */
    fun getGroupsByHospital() {
        RemoteManager.getInstance().service.getProjectListByNamePathDepth(project, "", "3")
            .enqueue(object : Callback<List<ProjectModel>?> {
                override fun onResponse(
                    call: Call<List<ProjectModel>?>,
                    response: Response<List<ProjectModel>?>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            print("Successful")
                            listProjectsModel.value = body
                        } else {
                            Timber.e("n/a")
                        }
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<List<ProjectModel>?>, t: Throwable) {
                }
            })

    }

    /**
     * Uses depth "2" but writes the same listProjectsModel as getGroupsByHospital. If both are in
     * flight, the response that arrives last decides what is shown.
     */
    fun getDepartmentByHospital() {
        RemoteManager.getInstance().service.getProjectListByNamePathDepth(project, "", "2")
            .enqueue(object : Callback<List<ProjectModel>> {
                override fun onResponse(
                    call: Call<List<ProjectModel>>,
                    response: Response<List<ProjectModel>>
                ) {
                    // Takes the body without checking isSuccessful; any response with a null body
                    // only logs.
                    val body = response.body()
                    if (body != null) {
                        print("Successful")
                        listProjectsModel.value = body
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<List<ProjectModel>>, t: Throwable) {
                    Timber.e(t)
                }
            })

    }

    /**
     * The department is appended to the project with ">", so project H1 and department Cardio give
     * the parent path H1>Cardio. The callback gets null on success, and on an error or failure it
     * gets the error text built by CreateGroupResponseCallback.
     */
    fun createGroup(
        department: String,
        roomName: String,
        callback: ((String?) -> Unit)? = null
    ) {
        // The new group is the room, created under the department of the current user's project.
        val body = CreateProjectBody(roomName, "$project>$department")
        Timber.d(Gson().toJson(body))
        RemoteManager.getInstance().service.createGroup(body)
            .enqueue(CreateGroupResponseCallback(callback))
    }

    /**
     * Joins the current user to the loaded group by default. Only the response is logged, and no
     * LiveData changes.
     */
    fun joinRoom(username: String = this.username, path: String? = projectPath) {
        RemoteManager.getInstance().service.joinRoom(username, path)
            .enqueue(object : Callback<UserResponse?> {
                override fun onResponse(
                    call: Call<UserResponse?>,
                    response: Response<UserResponse?>
                ) {
                    Timber.w("Join Room Completed with response : $response")
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
                    Timber.e(t)
                }
            })
    }

    /**
     * A successful response with an empty body sets userData to null. Errors and failures leave
     * the previous value.
     */
    fun fetchUserData() {
        RemoteManager.getInstance().service.getUserData()
            .enqueue(object : Callback<UserModel?> {
                override fun onResponse(call: Call<UserModel?>, response: Response<UserModel?>) {
                    if (response.isSuccessful) {
                        userData.value = response.body()
                    } else {
                        Timber.e("n/a")
                    }
                }

                override fun onFailure(call: Call<UserModel?>, t: Throwable) {
                    Timber.e(t)
                }
            })
    }

    /**
     * Holds a single listener, so a new call replaces any earlier one.
     */
    fun setContactInterface(listener: ContactInterface) {
        contactInterface = listener
    }

    /**
     * onContactChanged has an empty default body, so implementers may leave it out; it carries no
     * data, and listeners must read listContacts themselves.
     */
    interface ContactInterface {
        fun onContactChanged() {}
    }
}
