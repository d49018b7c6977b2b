package com.lanrovik.kaitomm.care.ui.ward

import com.lanrovik.kaitomm.care.data.models.ProjectModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Reports null on success and the error body text on an HTTP error.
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
     * A network failure is only logged, so the callback is never invoked.
     */
    override fun onFailure(call: Call<ProjectModel>, t: Throwable) {
        Timber.e(t, "Create Group Failed")
    }
}
