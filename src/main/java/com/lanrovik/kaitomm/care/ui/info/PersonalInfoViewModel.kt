/*
 * Holds an editable copy of the cached user's profile for a personal-info screen and sends changes
 * to the server. Fields are seeded once from KaitommTokenRepository, the screen edits them
 * directly, and updateBasicInfo or updateHealthInfo sends one group of them through updateUser
 * under the cached username. Any response that carries a body replaces the cached user data.
 * uploadProfile sends an image as multipart and records the returned URL, while three LiveData
 * flags report progress to observers.
 */
package com.lanrovik.kaitomm.care.ui.info

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class PersonalInfoViewModel : ViewModel() {

    var firstName: String
    var lastName: String
    var phoneNumber: String
    var birthDate: String?
    var gender: String
    var nationalId: String

    // health info
    var underlyingDisease: String
    var medicine: String
    var allergy: String
    var weight: String
    var height: String
    var bloodType: String
    var emergencyContact: String
    var profileUrl: String?

    var profileUploaded: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Both flags start false and are set true only by setUpdateBasicComplete and
     * setUpdateHealthComplete. The update methods never touch them.
     */
    var basicUpdated: MutableLiveData<Boolean> = MutableLiveData()
    var healthUpdated: MutableLiveData<Boolean> = MutableLiveData()

    init {
        // init data from token
        val user = KaitommTokenRepository.getUserData()
        profileUploaded.value = false
        basicUpdated.value = false
        healthUpdated.value = false
        firstName = user.firstName ?: ""
        lastName = user.lastName ?: ""
        phoneNumber = user.phoneNo ?: ""
        // Null fields become empty strings so the screen can bind them directly. Gender instead
        // falls back to "male", and birthDate, though nullable, is still seeded with "".
        birthDate = user.birthDate ?: ""
        gender = user.gender ?: "male"
        nationalId = user.nationalId ?: ""
        underlyingDisease = user.underlyingDisease ?: ""
        medicine = user.medicine ?: ""
        allergy = user.allergy ?: ""
        weight = user.weight ?: ""
        height = user.height ?: ""
        bloodType = user.bloodType ?: ""
        emergencyContact = user.emergencyContact ?: ""
        profileUrl = user.profilePhoto?.original?.url ?: ""
        // True only for a non-null, non-empty original URL, so an empty-string URL counts as no
        // photo.
        profileUploaded.value = !user.profilePhoto?.original?.url.isNullOrEmpty()
    }

    /**
     * Sends only name, phone, birth date, gender and national ID, and leaves the health fields
     * unset on the model.
     */
    fun updateBasicInfo(callback: Callback<UserModel>) {
        val username = KaitommTokenRepository.getUsername()
        val userModel = UserModel()
        // The combined name always contains one space, so firstName "Ann" with an empty lastName
        // gives "Ann ".
        userModel.name = "$firstName $lastName"
        userModel.firstName = firstName
        userModel.lastName = lastName
        userModel.phoneNo = phoneNumber
        userModel.birthDate = birthDate
        userModel.gender = gender
        userModel.nationalId = nationalId
        Timber.i("[PersonInfo] basic info: $userModel")
        RemoteManager.getInstance().service
                .updateUser(username, userModel)
                .enqueue(object : Callback<UserModel> {
                    override fun onFailure(call: Call<UserModel>, t: Throwable) {
                        callback.onFailure(call, t)
                    }

                    override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                        // The caller's callback runs before the cache is written, so reading
                        // KaitommTokenRepository inside it still returns the old user. body() is
                        // null for error responses, so only a response with a body replaces the
                        // cache.
                        callback.onResponse(call, response)
                        response.body()?.run {
                            KaitommTokenRepository.setUserData(this)
                        }
                    }
                })
    }

    fun updateHealthInfo(callback: Callback<UserModel>) {
        val username = KaitommTokenRepository.getUsername()
        val userModel = UserModel()
        // Only the health fields are filled, so this update and the basic one can be sent
        // independently.
        userModel.underlyingDisease = underlyingDisease
        userModel.medicine = medicine
        userModel.allergy = allergy
        userModel.weight = weight
        userModel.height = height
        userModel.bloodType = bloodType
        userModel.emergencyContact = emergencyContact
        Timber.i("[PersonInfo] health info: $userModel")
        RemoteManager.getInstance().service
                .updateUser(username, userModel)
                .enqueue(object : Callback<UserModel> {
                    override fun onFailure(call: Call<UserModel>, t: Throwable) {
                        callback.onFailure(call, t)
                    }

                    override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                        callback.onResponse(call, response)
                        response.body()?.run {
                            KaitommTokenRepository.setUserData(this)
                        }
                    }
                })
    }

    fun uploadProfile(uri: Uri) {
        val username = KaitommTokenRepository.getUsername()
        // The image is read as a local file from the URI's path and sent as an "image" form part
        // labelled image/jpg.
        val file = File(uri.path)
        val requestFile = RequestBody.create(MediaType.parse("image/jpg"), file)
        val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
        RemoteManager.getInstance().service.updateUserProfile(username, body)
                .enqueue(object : Callback<UserModel.ProfilePhotoModel> {
                    override fun onResponse(call: Call<UserModel.ProfilePhotoModel>,
                                            response: Response<UserModel.ProfilePhotoModel>) {
                        // Only a 2xx response sets the flag and stores the URL. profileUrl becomes
                        // null if the body lacks one, and the repository receives that same value.
                        if (response.isSuccessful) {
                            profileUploaded.value = true
                            profileUrl = response.body()?.original?.url
                            KaitommTokenRepository.profilePhotoUrl = profileUrl
                        }
                    }

                    override fun onFailure(call: Call<UserModel.ProfilePhotoModel>, t: Throwable) {}
                })
    }

    /**
     * These only flip flags for observers, and no other method of this class calls them.
     */
    fun setUpdateBasicComplete() {
        basicUpdated.value = true
    }

    fun setUpdateHealthComplete() {
        healthUpdated.value = true
    }
}
