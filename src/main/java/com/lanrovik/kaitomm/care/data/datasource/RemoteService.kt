/*
 * Declares the care backend's REST endpoints; each method returns an unexecuted Retrofit Call that
 * the caller runs with execute or enqueue. Every path starts with "/", so Retrofit resolves it
 * against the host root of RemoteManager's base URL. Requests go through that manager's client,
 * which adds the stored Bearer token unless the method supplies its own Authorization header. Gson
 * converts bodies and responses and leaves null fields out of request JSON.
 */
package com.lanrovik.kaitomm.care.data.datasource

import com.lanrovik.kaitomm.care.data.models.CallJoinModel
import com.lanrovik.kaitomm.care.data.models.CallModel
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.ChatLoginResponse
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.CreateProjectBody
import com.lanrovik.kaitomm.care.data.models.HealthDataRequest
import com.lanrovik.kaitomm.care.data.models.HealthDataResponse
import com.lanrovik.kaitomm.care.data.models.MemberModel
import com.lanrovik.kaitomm.care.data.models.Notification
import com.lanrovik.kaitomm.care.data.models.OtpModel
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.models.VersionInfoModel
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import com.lanrovik.kaitomm.care.data.request.RegisterPushRequest
import com.lanrovik.kaitomm.care.data.response.KaitommTokenDto
import com.lanrovik.kaitomm.care.data.response.UserResponse

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface RemoteService {
    /**
     * Exchanges a ClientTokenRequest for a KaitommTokenDto, and this request also passes through
     * the token-adding interceptor.
     */
    @POST("/token")
    fun token(@Body model: ClientTokenRequest): Call<KaitommTokenDto>

    ///////////////////////////
    // Notification API
    ///////////////////////////
    @GET("/notifications/broadcast")
    fun getBroadcastNotification(): Call<List<Notification>>

    /**
     * The id fills the path, e.g. id "n1" gives /notifications/n1/read. The reply comes back as an
     * unparsed ResponseBody.
     */
    @POST("/notifications/{notificationId}/read")
    fun setNotificationAsRead(@Path("notificationId") notificationId: String): Call<ResponseBody>

    //User
    @GET("/users/me")
    fun getUserData(): Call<UserModel>

    /**
     * The explicit Authorization argument is sent as given. RemoteManager's interceptor
     * substitutes the stored token only when this value is blank.
     */
    @POST("/users")
    fun loginWithPhoneNumber(@Header("Authorization") header: String, @Body model: UserModel): Call<UserModel>

    //Project
    @GET("/projects")
    fun getHospitalList(@Query("depth") depth: String): Call<List<ProjectModel>>

    @GET("/projects/{id}")
    fun getGroupById(@Path("id") groupId: String): Call<ProjectModel>

    /**
     * A null depth drops the query, giving /projects, while depth 2 gives /projects?depth=2.
     */
    @GET("/projects")
    fun getProject(@Query("depth") depth: Int?): Call<List<ProjectModel>>

    @GET("/projects")
    fun getProjectsList(@Body model: UserModel): Call<List<String>>

    /**
     * All three queries are sent, e.g. name "a", path "b", depth "1" gives
     * /projects?name=a&path=b&depth=1.
     */
    @GET("/projects")
    fun getProjectListByNamePathDepth(@Query("name") name: String, @Query("path") path: String, @Query("depth") depth: String): Call<List<ProjectModel>>

    @POST("/projects")
    fun createGroup(@Body createProjectBody: CreateProjectBody): Call<ProjectModel>

    //Robot
    @GET("/robots")
    fun getRobotList(@Query("project") project: String?): Call<Map<String, ContactModel>>

    @GET("/robots/{robotId}")
    fun getRobot(@Path("robotId") robotId: String?): Call<ContactModel>

    /**
     * The explicit header overrides the stored token unless it is blank.
     */
    @POST("/robots/{robotId}/register_push")
    fun robotRegisterPush(@Header("Authorization") header: String, @Path("robotId") robotId: String, @Body registerPushRequest: RegisterPushRequest): Call<Any>

    /**
     * Sends the whole ContactModel with null fields omitted from the JSON, so only set values
     * reach the server.
     */
    @PUT("/robots/{robotId}")
    fun updateRobot(@Path("robotId") robotId: String, @Body model: ContactModel): Call<ContactModel>

    ///////////////////////////
    // Kiosk
    ///////////////////////////
    @GET("/kiosks/{serial}/users/{appId}")
    fun getKioskUser(@Path("serial") serial: String, @Path("appId") appId: String): Call<UserModel>

    /**
     * Both the list and its elements are nullable, so a JSON null body or null entries reach the
     * caller as null. A null project omits the query.
     */
    @GET("/queues/call")
    fun getQueuesCall(@Query("project") project: String?): Call<List<CallQueuesModel?>?>

    @POST("/queues/call")
    fun onQueuesCall(@Body model: CallModel): Call<CallQueuesModel>

    /**
     * Join, connected and complete post the same CallJoinModel shape and differ only in the last
     * path segment.
     */
    @POST("/queues/call/join")
    fun onQueuesCallJoin(@Body model: CallJoinModel): Call<String>

    @POST("/queues/call/connected")
    fun onQueuesCallConnected(@Body model: CallJoinModel): Call<String>

    @POST("/queues/call/complete")
    fun onQueuesCallComplete(@Body model: CallJoinModel): Call<String>

    //Auth
    @POST("/users/login")
    fun onLogin(@Body model: UserModel): Call<UserModel>

    //OTP
    @GET("/users/{username}/otp")
    fun otpRequest(@Path("username") username: String): Call<Any>

    /**
     * Shares PUT /users/{username} with updateUser; only the body type differs, here an OtpModel.
     */
    @PUT("/users/{username}")
    fun otpValidate(@Path("username") username: String, @Body otp: OtpModel): Call<UserModel>

    @PUT("/users/{username}")
    fun updateUser(@Path("username") username: String, @Body model: UserModel): Call<UserModel>

    /**
     * Unlike robotRegisterPush, this takes no explicit header, so the interceptor supplies the
     * stored token.
     */
    @POST("/users/{username}/register_push")
    fun userRegisterPush(@Path("username") username: String, @Body registerPushRequest: RegisterPushRequest): Call<Any>

    @Multipart
    @POST("/users/{username}/profile_photo")
    fun updateUserProfile(@Path("username") username: String, @Part file: MultipartBody.Part): Call<UserModel.ProfilePhotoModel>

    //Chat
    @POST("/chats/login")
    fun chatLogin(): Call<ChatLoginResponse>

    /**
     * Fetches any user by name, unlike getUserData, which reads /users/me.
     */
    @GET("/users/{username}")
    fun getUser(@Path("username") username: String): Call<UserModel>

    //Member
    @POST("/users/{username}/projects/{project}")
    fun joinRoom(@Path("username") username: String, @Path("project") project: String?, @Body updateData: MemberModel.ParamsModel = MemberModel.ParamsModel()): Call<UserResponse>

    @PUT("/users/{username}/projects/{project}")
    fun onEditUserInGroup(@Path("username") username: String, @Path("project") project: String?): Call<UserResponse>

    @DELETE("/users/{username}/projects/{project}")
    fun onDeleteUserInGroup(@Path("username") username: String, @Path("project") project: String?): Call<UserResponse>

    //HealthData
    @POST("/health_data")
    fun postHealthData(@Body data: HealthDataRequest): Call<HealthDataResponse>

    //Version Info
    @GET("/version/{application}")
    fun getVersionInfo(@Path("application") application: String): Call<VersionInfoModel>
}
