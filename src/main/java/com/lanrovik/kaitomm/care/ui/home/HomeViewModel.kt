/*
 * Holds the home screen's state as LiveData: the user's project rooms, chat subscriptions, call
 * state, job id, profile photo URL and a loading flag. getRoomList fetches user data, keeps only
 * approved or requested projects, and on success chains into getSubscriptions, which publishes the
 * subscription list and also hands it to ChatRepository. addRoom replaces rooms from its response,
 * while removeRoom reloads the whole list through getRoomList. Values are set with `.value`, which
 * relies on Retrofit delivering enqueue callbacks on the Android main thread.
 */
package com.lanrovik.kaitomm.care.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.MemberModel
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.response.UserResponse
import com.lanrovik.kaitomm.care.enum_.CallState
import com.lanrovik.kaitomm.chat.rocketchat.datasource.ChatRemoteManager
import com.lanrovik.kaitomm.chat.rocketchat.models.Subscription
import com.lanrovik.kaitomm.chat.rocketchat.models.SubscriptionListResponse
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class HomeViewModel : ViewModel() {

    var selectedProject: String? = null

    /**
     * Starts true so the screen shows loading until the first getRoomList answer; nothing here
     * sets it back to true.
     */
    var loading: MutableLiveData<Boolean> = MutableLiveData(true)

    /**
     * Reads the repository once, when the view model is created; later repository changes appear
     * only if something sets this LiveData.
     */
    var profileUrl: MutableLiveData<String> = MutableLiveData<String>(KaitommTokenRepository.profilePhotoUrl)

    var rooms: MutableLiveData<List<ProjectModel?>?> = MutableLiveData(listOf())

    var subscriptions: MutableLiveData<List<Subscription?>?> = MutableLiveData(listOf())

    var callState: MutableLiveData<CallState> = MutableLiveData(CallState.IDLE)
    var jobId: MutableLiveData<Int?> = MutableLiveData(null)

    /**
     * Read on the first addRoom or removeRoom call and then kept for the view model's life, so a
     * later username change is not seen.
     */
    private val username by lazy {
        KaitommTokenRepository.getUsername()
    }

    /**
     * Null or empty input gives an empty list, not null; null entries drop out because their
     * status is null. Example: statuses [approved, rejected, requested, null] give [approved,
     * requested].
     */
    private fun filterProject(projects: List<ProjectModel?>?) : List<ProjectModel?>? {
        if (projects.isNullOrEmpty()) {
            return listOf()
        }
        return projects.filter { model -> model?.status == "approved" || model?.status == "requested" }
    }

    fun getRoomList(callback: Callback<UserModel?>? = null) {
        RemoteManager
            .getInstance()
            .service
            .getUserData()
            .enqueue(object : Callback<UserModel?> {
                override fun onResponse(call: Call<UserModel?>, response: Response<UserModel?>) {
                    // The flag is cleared on any answer; an error status leaves the rooms as they
                    // were.
                    loading.value = false
                    if (response.isSuccessful) {
                        rooms.value = filterProject(response.body()?.projectList)
                        // Subscriptions are fetched only after a successful room load, not after a
                        // failure or error status.
                        getSubscriptions()
                    }
                    // The caller's callback runs after rooms is updated, for an error status too.
                    callback?.onResponse(call, response)
                }

                override fun onFailure(call: Call<UserModel?>, t: Throwable) {
                    loading.value = false
                    callback?.onFailure(call, t)
                }
            })
    }

    /**
     * Applies the same status filter to a project list obtained elsewhere.
     */
    fun setRooms(projects: List<ProjectModel?>?) {
        rooms.value = filterProject(projects)
    }

    fun addRoom(projectId: String, params: MemberModel.ParamsModel) {
        RemoteManager
            .getInstance()
            .service
            .joinRoom(username, projectId, params)
            .enqueue(object : Callback<UserResponse?> {
                override fun onResponse(call: Call<UserResponse?>, response: Response<UserResponse?>) {
                    if (response.isSuccessful) {
                        // The response's project list replaces rooms wholesale; an error status or
                        // failure leaves rooms as they were.
                        rooms.value = filterProject(response.body()?.projectList)
                    }
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {

                }
            })
    }

    fun removeRoom(room: ProjectModel) {
        RemoteManager
            .getInstance()
            .service
            .onDeleteUserInGroup(username,  room.path)
            .enqueue(object: Callback<UserResponse?> {
                override fun onResponse(call: Call<UserResponse?>, response: Response<UserResponse?>) {
                    if (response.isSuccessful) {
                        // Reloads from the server instead of removing the room locally, which also
                        // refreshes subscriptions and clears loading; no callback is passed on.
                        getRoomList()
                    }
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
                }
            })
    }

    fun updateCallState(state: CallState) {
        callState.value = state
    }

    fun updateJobId(id: Int) {
        jobId.value = id
    }

    fun updateSelectedProject(project: String?) {
        // A plain field, so observers are not notified of the change.
        selectedProject = project
    }

    // JVM name differs so it does not clash with the getter of `subscriptions`
    @JvmName("getSubscriptions_2")
    fun getSubscriptions() {
        ChatRemoteManager
            .getInstance()
            .getService()
            .getSubscriptionList()
            .enqueue(object: Callback<SubscriptionListResponse> {
                override fun onResponse(call: Call<SubscriptionListResponse>, response: Response<SubscriptionListResponse>) {
                    if (response.isSuccessful) {
                        // A null body or a null update list leaves both the LiveData and
                        // ChatRepository unchanged.
                        response.body()?.update?.let {
                            subscriptions.value = it
                            ChatRepository.setSubscriptions(it)
                        }
                    } else {
                        // An error status is only logged with its HTTP message; subscriptions keep
                        // their old value.
                        Timber.e(response.message())
                    }
                }

                override fun onFailure(call: Call<SubscriptionListResponse>, t: Throwable) {
                    Timber.e(t)
                }
            })
    }
}
