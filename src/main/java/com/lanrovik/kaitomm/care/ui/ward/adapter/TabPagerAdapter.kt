/*
 * Two parallel lists, kept index-aligned by addFragment, back the count, the pages and the titles.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The tabs of a ward, in the order they are added, each with its title. Every tab that the pager
 * keeps is resumed, so the list tab (kept beside either other) hears the call queue while the ward
 * is open.
 */
class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {
    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    /**
     * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for the
     * position, so after a restore the restored instance is shown instead of this list's.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
