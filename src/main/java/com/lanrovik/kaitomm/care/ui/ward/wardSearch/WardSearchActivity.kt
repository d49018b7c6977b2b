/*
 * Shows the groups that can be searched and lets the user join one. The screen puts the stored
 * project name in its header and asks the shared view model to load groups. It keeps only groups
 * whose members resolve to case four, saving them in itemList. Each change to the query field
 * filters that saved list by path and passes the result to the adapter. Tapping join asks the view
 * model to join the chosen path and closes the screen. itemList stays null until the first load
 * arrives, so typing before then changes nothing.
 */
package com.lanrovik.kaitomm.care.ui.ward.wardSearch

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.ui.ward.WardViewModel
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemCase
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemListGroupAdapter
import com.lanrovik.kaitomm.care.ui.ward.adapter.ItemLogicCase
import kotlinx.android.synthetic.main.activity_search_group.*

class WardSearchActivity : AppCompatActivity() {
    // Holds the last filtered load. Each query filters this list rather than what the adapter
    // currently shows, so deleting characters brings entries back.
    private var itemList: List<ProjectModel>? = null
    private lateinit var wardViewModel: WardViewModel
    private var itemSearchListGroupAdapter: ItemListGroupAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_group)

        val subHospital = KaitommTokenRepository.getProject()
        this.subNameTextField.text = subHospital
        wardViewModel = ViewModelProvider(this).get(WardViewModel::class.java)
        wardViewModel.getGroupsByHospital()

        wardViewModel.listProjectsModel.observe(this, { listProjectsModel ->

            // Only groups whose members resolve to case four are searchable
            val listSick = listProjectsModel.filter {
                val itemCase = ItemLogicCase.getCase(it.members)
                when (itemCase) {
                    ItemCase.four -> true
                    else -> false
                }
            }
            itemList = listSick
            // The adapter is created below, but LiveData only delivers once the activity is
            // started, which is after onCreate returns, so the adapter is set by then.
            itemSearchListGroupAdapter?.update(itemList!!)
        })

        itemSearchListGroupAdapter = ItemListGroupAdapter(this)
        itemSearchListGroupAdapter!!.setAdapterListener(object : ItemListGroupAdapter.CallbackAdapterListener {
            override fun onClickJoin(path: String) {
                wardViewModel.joinRoom(wardViewModel.username, path)
                finish()
            }

        })
        // One column with vertical scrolling turned off, so the RecyclerView itself never scrolls.
        searchRecyclerView.layoutManager = object: GridLayoutManager(this, 1, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        searchRecyclerView.adapter = itemSearchListGroupAdapter

        backImg.setOnClickListener {
            onBackPressed()
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
        }

        this.searchViewQuery1.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                val s = s.toString()
                if (itemList != null) {
                    itemList?.let { listGroup ->
                        val listFilter = listGroup.filter {
                            // This is a case-sensitive substring match, and an empty query matches
                            // every path, which shows the full list again.
                            it.path!!.contains(s)
                        }
                        itemSearchListGroupAdapter?.update(listFilter)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

}
