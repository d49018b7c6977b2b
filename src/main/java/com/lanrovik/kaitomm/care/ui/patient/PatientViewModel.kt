/*
 * Loads the contact for robotId through the Retrofit service and publishes it in a LiveData that
 * PatientActivity observes; robotId must be set before getRobot is called.
 */
package com.lanrovik.kaitomm.care.ui.patient

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ContactModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class PatientViewModel : ViewModel() {

    var contact = MutableLiveData<ContactModel>()

    var robotId: String? = null

    fun getRobot() {
        // The call is asynchronous; on Android, Retrofit delivers callbacks on the main thread, so
        // contact.value can be set directly. Failures and non-successful responses are only
        // logged, leaving contact unchanged.
        RemoteManager.getInstance().service.getRobot(robotId)
            .enqueue(object : Callback<ContactModel> {
                override fun onFailure(call: Call<ContactModel>, t: Throwable) {
                    Timber.e(t.toString())
                }

                override fun onResponse(
                    call: Call<ContactModel>,
                    response: Response<ContactModel>
                ) {
                    if (response.isSuccessful) {
                        val model  = response.body()
                        Timber.w(Gson().toJson(model))
                        contact.value = model!!
                    } else {
                        Timber.e("n/a")
                    }
                }

            })
    }
}
