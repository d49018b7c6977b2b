package com.lanrovik.kaitomm.care.ui

// click on different cell listener methods
interface SearchBoxClickListener {
    /**
     * Called with the word of the cell that was tapped.
     */
    fun onClickCellListener(word: String)
}
