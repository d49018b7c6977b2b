package com.lanrovik.kaitomm.care.ui.ward

import com.google.gson.Gson
import com.lanrovik.kaitomm.care.data.models.ErrorModel
import com.lanrovik.kaitomm.care.data.models.ProjectModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Reports null on success, the error body text on an HTTP error, and a failed request as such a
 * body.
 */
internal class CreateGroupResponseCallback(
    private val callback: ((String?) -> Unit)?
) : Callback<ProjectModel> {
    override fun onResponse(
        call: Call<ProjectModel>,
        response: Response<ProjectModel>
    ) {
        if (!response.isSuccessful) {
            callback?.invoke(response.errorBody()?.string())
        } else {
            Timber.w("Create Group Completed with response : $response")
            callback?.invoke(null)
        }
    }

    /**
     * A network failure is logged and reported with its message as the error.
     */
    override fun onFailure(call: Call<ProjectModel>, t: Throwable) {
        Timber.e(t, "Create Group Failed")
        callback?.invoke(Gson().toJson(ErrorModel(t.message ?: t.toString())))
    }
}
