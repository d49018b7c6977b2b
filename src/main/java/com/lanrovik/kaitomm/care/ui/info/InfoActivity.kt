/*
 * Hosts the two profile tabs and reacts to the shared PersonalInfoViewModel. The photo upload, the
 * basic save and the health save each arrive as a LiveData flag, and only a true value acts. The
 * isEdit extra, read once in onCreate, decides whether a save moves on or closes.
 */
package com.lanrovik.kaitomm.care.ui.info

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.mikhaellopez.circularimageview.CircularImageView

/**
 * The home patient's profile in two tabs. The first time, a saved basic tab moves on to the
 * health tab, and a saved health tab goes on as MainActivity routes (the chat login and home).
 * Edited from the home screen's drawer ("isEdit"), a save goes back.
 */
class InfoActivity : AppCompatActivity() {

    private lateinit var viewModel: PersonalInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        // Activity-scoped, so its values, the phone number included, outlive a rotation.
        viewModel = ViewModelProvider(this).get(PersonalInfoViewModel::class.java)
        // A new user has no phone number yet: the one that signed in is the first guess.
        if (viewModel.phoneNumber.isEmpty()) {
            // A missing extra leaves an empty string.
            viewModel.phoneNumber = intent.getStringExtra("phoneNumber") ?: ""
        }
        val isEdit = intent.getBooleanExtra("isEdit", false)

        val viewPager = findViewById<ViewPager>(R.id.view_pager_info)
        viewPager.adapter = InfoTabAdapter(supportFragmentManager, this)
        findViewById<TabLayout>(R.id.tab_info).setupWithViewPager(viewPager)

        viewModel.profileUploaded.observe(this) { uploaded ->
            if (uploaded) {
                Glide.with(this).load(viewModel.profileUrl).into(findViewById<CircularImageView>(R.id.img_profile))
            }
        }
        viewModel.basicUpdated.observe(this) { updated ->
            if (updated) {
                // On the first run this goes to tab index 1, the health tab; from the drawer it
                // closes.
                if (isEdit) finish() else viewPager.currentItem = 1
            }
        }
        viewModel.healthUpdated.observe(this) { updated ->
            if (updated) {
                if (!isEdit) {
                    // CLEAR_TOP finishes the activities above MainActivity when one is already in
                    // the task; this screen then finishes in both cases.
                    startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
                finish()
            }
        }
    }
}
