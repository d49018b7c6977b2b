/*
 * Shows the settings screen and fills in the user's name from a remote profile request. Tapping
 * the name or the gear icon opens the personal information screen. getUserProfile starts while the
 * view is being created, and its callback later writes into that same view.
 */
package com.lanrovik.kaitomm.care.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.ui.personal.PersonalInformationActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class SettingFragment : Fragment() {

    private var mView: View? = null
    private var isShowLayout: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_setting, container, false)
        initInstance(mView!!)
        return mView!!
    }

    private fun initInstance(mView: View) {
        getUserProfile(mView)
        mView.findViewById<TextView>(R.id.fullname).setOnClickListener {
            val intent = Intent(requireActivity(), PersonalInformationActivity::class.java)
            // CLEAR_TOP reuses a PersonalInformationActivity already in the task by closing the
            // activities above it, rather than stacking a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        mView.findViewById<ImageView>(R.id.gearSetting).setOnClickListener {
            val intent = Intent(requireActivity(), PersonalInformationActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    private fun getUserProfile(mView: View) {
        // enqueue runs the request in the background, and Retrofit on Android calls back on the
        // main thread, so the view can be updated there.
        RemoteManager.getInstance().service.getUserData().enqueue(object : Callback<UserModel> {
            override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                val model = response.body();
                Timber.w(Gson().toJson(model));
                // A null body, such as from a non-success response, leaves the name unchanged and
                // only logs.
                if (model != null) {
                    mView.findViewById<TextView>(R.id.fullname).text = model.name;
                } else {
                    Timber.e("n/a")
                }
            }

            override fun onFailure(call: Call<UserModel>, t: Throwable) {
            }
        })
    }

}
