/*
 * Supplies the two pages of the personal info tabs: basic details at position 0 and health details
 * at position 1, each with a title string from resources.
 */
package com.lanrovik.kaitomm.care.ui.info

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lanrovik.kaitomm.care.R

import timber.log.Timber

/**
 * With this behavior only the page on screen is resumed; the other pages stay no further than
 * started.
 */
class InfoTabAdapter(fragmentManager: FragmentManager, private val context: Context) : FragmentPagerAdapter(
    fragmentManager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {

    /**
     * Must match the positions handled in getItem and getPageTitle.
     */
    private val tabSize: Int = 2

    /**
     * The pager calls this only when it has no fragment for the position yet, so each call builds
     * a new instance.
     */
    override fun getItem(position: Int): Fragment {
        Timber.i("[Adapter] getItem: $position")
        return when (position) {
            0 -> InfoBasicFragment.newInstance()
            1 -> InfoHealthFragment.newInstance()
            else -> InfoBasicFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return tabSize
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.info_tab_basic)
            1 -> context.getString(R.string.info_tab_health)
            else -> "Other"
        }
    }
}
