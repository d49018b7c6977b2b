/*
 * Shows the signed-in user's photo and display name at the top of the home screen and wires the
 * settings and QR-scan buttons to the host HomeActivity. The photo URL is always read from
 * KaitommTokenRepository; the shared HomeViewModel's profileUrl serves only as a trigger to reload
 * it. onResume refreshes photo and name so that changes made on other screens show on return.
 */
package com.lanrovik.kaitomm.care.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.mikhaellopez.circularimageview.CircularImageView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository

class ProfileHeaderFragment : Fragment() {

    private lateinit var viewModel: HomeViewModel
    private lateinit var imgProfile: CircularImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_profile_header, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreateView, so the view exists here; the `!!` throws if
        // the layout lacks img_profile.
        imgProfile = view?.findViewById<CircularImageView>(R.id.img_profile)!!
        // Scoped to the activity, so this is the same HomeViewModel instance that the activity's
        // other fragments share.
        viewModel = ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
        viewModel.profileUrl.observe(viewLifecycleOwner) {
            // True for any non-empty string; the emitted value itself is not used, since
            // setProfile reads the repository again.
            if (it.isNotBlank() || it.length > 0) {
                setProfile()
            }
        }
        // Also covers an empty URL, which the observer skips, so the placeholder is drawn.
        setProfile()
        setDisplayName()
        setSettingButton()
        setQRCodeButton()
    }

    override fun onResume() {
        super.onResume()
        setProfile()
        setDisplayName()
    }

    private fun setProfile() {
        val profileUrl = KaitommTokenRepository.profilePhotoUrl
        // A null or empty URL shows the placeholder icon instead.
        if (profileUrl.isNullOrEmpty()) {
            loadProfileDefault()
        } else {
            loadProfile(profileUrl)
        }
    }

    private fun setDisplayName() {
        view?.findViewById<TextView>(R.id.text_name)?.text = KaitommTokenRepository.getUserData().displayName
    }

    private fun setSettingButton() {
        view?.findViewById<Button>(R.id.button_setting)
            ?.setOnClickListener {
                (activity as HomeActivity).showSettings()
            }
    }

    private fun setQRCodeButton() {
        view?.findViewById<Button>(R.id.button_scan_qr)
            ?.setOnClickListener {
                (activity as HomeActivity).showDialog()
            }
    }

    private fun loadProfile(url: String?) {
        Glide
            .with(requireActivity())
            .load(url)
            .into(imgProfile)
        // A transparent filter removes the dimming that loadProfileDefault may have left on the
        // same view.
        imgProfile.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.transparent)
        )
    }

    private fun loadProfileDefault() {
        Glide
            .with(requireActivity())
            .load(R.drawable.ic_person_24)
            .into(imgProfile)
        // Dims the placeholder icon so it reads as a default image.
        imgProfile.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.black_50)
        )
    }

    companion object {

        fun newInstance(): ProfileHeaderFragment {
            return ProfileHeaderFragment()
        }
    }
}
