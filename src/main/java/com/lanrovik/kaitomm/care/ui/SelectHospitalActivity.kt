/*
 * Lets the user pick a hospital from a list fetched from the server, enter a name on one of two
 * tabs, and send both to the server before moving on to ListGroupActivity. onCreate wires the
 * suggestion list, the tabs with one ConsentFragment each, and the focus and text listeners, then
 * starts the fetch and fills the form from stored values. The listeners share hospitalList (full
 * list), showList (filtered list shown in the adapter) and isHospitalSelected, which gates both
 * button colors and submission. preFill runs at the end of onCreate and again after each
 * successful fetch, because the first call usually runs before the list has arrived.
 */
package com.lanrovik.kaitomm.care.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.chat.common.hideKeyboard
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.ui.ward.ListGroupActivity
import com.lanrovik.kaitomm.care.ui.ward.adapter.HostpitalListSearchAdapter
import kotlinx.android.synthetic.main.activity_select.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class SelectHospitalActivity : AppCompatActivity(), SearchBoxClickListener {

    /**
     * Read from the repository on first access only; used as the key of the user to update in
     * updateUser.
     */
    val username by lazy {
        KaitommTokenRepository.getUsername()
    }
    /**
     * Stored hospital name; preFill selects it only if the fetched list holds an item with exactly
     * this name.
     */
    private val project by lazy {
        KaitommTokenRepository.getProject()
    }
    private val name by lazy {
        KaitommTokenRepository.getName()
    }
    /**
     * When non-null, preFill fills the first and last name fields and picks tab 0 instead of using
     * the single name.
     */
    private val pairName by lazy {
        KaitommTokenRepository.getPairName()
    }

    var hospitalListAdapter: HostpitalListSearchAdapter? = null
    /**
     * Null until a fetch succeeds; the text watcher reads it as an empty list and filterShowList
     * returns early.
     */
    var hospitalList: List<ProjectModel>? = null
    var showList: List<ProjectModel>? = null

    /**
     * True only after a suggestion is chosen or the typed text equals a listed name exactly; any
     * focus gain or non-matching edit sets it back to false.
     */
    var isHospitalSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)
        hospitalListAdapter = HostpitalListSearchAdapter(this)
        suggestHostpitalNameText.adapter = hospitalListAdapter
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        suggestHostpitalNameText.layoutManager = manager

        hospitalName.requestFocus()

        // The request runs asynchronously, so the listeners below are in place before its callback
        // runs on the main thread.
        fetchHospitalList()

        // Each consent container gets its own ConsentFragment instance, committed in a separate
        // transaction.
        val transaction: FragmentTransaction =
            supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.consentText1,
            ConsentFragment()
        )
        transaction.commit()
        val transaction2: FragmentTransaction =
            supportFragmentManager.beginTransaction()
        transaction2.replace(
            R.id.consentText2,
            ConsentFragment()
        )
        transaction2.commit()


        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 holds the first and last name form and position 1 the single name
                // form; INVISIBLE hides the other form but keeps its space in the layout.
                when (tab.position) {
                    0 -> {
                        layout1.visibility = View.VISIBLE
                        consentText1.visibility = View.VISIBLE
                        layout2.visibility = View.INVISIBLE
                        consentText2.visibility = View.INVISIBLE
                    }
                    1 -> {
                        layout1.visibility = View.INVISIBLE
                        consentText1.visibility = View.INVISIBLE
                        layout2.visibility = View.VISIBLE
                        consentText2.visibility = View.VISIBLE
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

        })

        // Keeps the form scrolled to the bottom whenever the layout changes
        val viewTreeObserver = scrollViewSelect.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (scrollViewSelect != null) {
                    scrollViewSelect.scrollTo(0, scrollViewSelect.rootView.bottom)
                }
            }
        })

        // Gaining focus starts a fresh choice: the selection is cleared, the buttons turn gray and
        // the full list is offered. Losing focus hides the keyboard and the suggestions.
        hospitalName.setOnFocusChangeListener { view, isFocused ->
            if (isFocused) {
                locationText.visibility = View.VISIBLE
                tick.visibility = View.GONE
                isHospitalSelected = false
                loginBut1.setBackgroundResource(R.drawable.bg_color_gray)
                loginBut2.setBackgroundResource(R.drawable.bg_color_gray)
                filterShowList("")
                suggestHostpitalNameText.visibility = View.VISIBLE
            } else {
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                suggestHostpitalNameText.visibility = View.INVISIBLE

            }
        }

        hospitalName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The comparison is exact and case-sensitive: with "North Clinic" in the list, typing
            // "north clinic" is not a match and only narrows the suggestions. Setting the text
            // from a tapped suggestion also passes through here and matches.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var isInList = false
                for (h in hospitalList ?: emptyList()) {
                    if (h.name!! == s.toString()) {
                        isInList = true
                    }
                }
                // A match hides the warning and suggestions, and checkAllRequired decides whether
                // the buttons turn green.
                if (isInList) {
                    tick.visibility = View.VISIBLE
                    isHospitalSelected = true
                    warningText.visibility = View.INVISIBLE
                    suggestHostpitalNameText.visibility = View.INVISIBLE
                    checkAllRequired()
                } else {
                    tick.visibility = View.GONE
                    isHospitalSelected = false
                    warningText.visibility = View.VISIBLE
                    loginBut1.setBackgroundResource(R.drawable.bg_color_gray)
                    loginBut2.setBackgroundResource(R.drawable.bg_color_gray)
                    filterShowList(s.toString())
                    suggestHostpitalNameText.visibility = View.VISIBLE
                }
            }
        })

        // Submits the two-field form; a click while the hospital or either name is missing does
        // nothing. With "Ann" and "Lee" the full name sent is "Ann Lee".
        loginBut1.setOnClickListener {

            val firstName = firstNameEditText.text.toString()
            val lastName = lastNameEditText.text.toString()
            if (isHospitalSelected && !firstName.isBlank() && !lastName.isBlank()) {
                val model = UserModel()
                model.project = hospitalName.text.toString()
                model.firstName = firstName
                model.lastName = lastName
                model.name = firstName + " " + lastName
                updateUser(model)
            }
        }

        // Submits the single name form, sending empty first and last names and the entered text as
        // the full name.
        loginBut2.setOnClickListener {

            val firstName = nameEditText.text.toString()
            if (isHospitalSelected && !firstName.isBlank()) {
                val model = UserModel()
                model.project = hospitalName.text.toString()
                model.firstName = ""
                model.lastName = ""
                model.name = firstName
                updateUser(model)
            }
        }

        // Each of the three name watchers recomputes the button color after every edit.
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkAllRequired()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        firstNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkAllRequired()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        lastNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkAllRequired()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        preFill()
    }

    /**
     * Every touch goes through hideKeyboard first and is then dispatched as usual.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        hideKeyboard(event)
        return super.dispatchTouchEvent(event)
    }

    private fun fetchHospitalList() {
        // Until a request succeeds hospitalList stays null; the filter then does nothing and typed
        // text can never match, which keeps both login buttons disabled. A failed request says so
        // and offers to ask again.
        RemoteManager.getInstance().service.getHospitalList("1").enqueue(
            object : Callback<List<ProjectModel>> {
                override fun onFailure(call: Call<List<ProjectModel>>, t: Throwable) {
                    showHospitalListError()
                }

                override fun onResponse(
                    call: Call<List<ProjectModel>>,
                    response: Response<List<ProjectModel>>
                ) {
                    // A missing body, such as from a non-2xx reply, is handled the same way as a
                    // network failure.
                    val hospitalDataList = response.body()
                    Timber.w(Gson().toJson(hospitalDataList))
                    if (hospitalDataList != null) {
                        // The items are copied into an ArrayList, the type that the adapter update
                        // calls below cast to.
                        val hospitals = ArrayList<ProjectModel>()
                        for (h in hospitalDataList) {
                            hospitals.add(h)
                        }
                        Timber.e("hospital count = %s", hospitals.size)
                        hospitalListAdapter!!.update(hospitals)
                        showList = hospitals
                        hospitalList = hospitals
                        hospitalListAdapter!!.update(showList as ArrayList<ProjectModel>)
                        // Now that the list exists, preFill can select the stored hospital.
                        preFill()
                    } else {
                        Timber.e("n/a")
                        showHospitalListError()
                    }
                }
            }
        )
    }

    private fun showHospitalListError() {
        // The snackbar stays until its action is tapped; the action refetches, and a repeated
        // failure shows a new snackbar.
        Snackbar.make(scrollViewSelect, R.string.login_select_list_error, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.button_reconnect) { fetchHospitalList() }
            .show()
    }

    /**
     * Called on a suggestion tap and from preFill. setText runs the text watcher, which finds the
     * match; clearFocus then runs the focus listener's hiding branch, and the flag and tick are
     * set here too.
     */
    override fun onClickCellListener(word: String) {
        hospitalName.setText(word)
        hospitalName.clearFocus()
        suggestHostpitalNameText.visibility = View.INVISIBLE
        isHospitalSelected = true
        tick.visibility = View.VISIBLE
        checkAllRequired()
        currentFocus?.let {
            ContextCompat.getSystemService(this, InputMethodManager::class.java)!!
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Does nothing before the list arrives. Matching is a case-sensitive substring test, so an
     * empty word shows every hospital and "North" keeps "North Clinic" and "Northside".
     */
    fun filterShowList(word: String) {
        if (hospitalList == null) {
            return
        }
        Timber.e("hospital word = %s", word)
        showList = hospitalList!!.filter { it.name!!.contains(word) }
        hospitalListAdapter!!.update(
            showList as ArrayList<ProjectModel>
        )
    }

    /**
     * Sends the filled model for the stored username. On success the returned user is saved and
     * ListGroupActivity opens with CLEAR_TOP, and finish removes this screen from the back stack.
     * Failures are only logged, so the form stays usable for another attempt.
     */
    private fun updateUser(model: UserModel) {

        RemoteManager.getInstance().service.updateUser(username, model)
            .enqueue(object : Callback<UserModel> {
                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    Timber.e(t)
                }

                override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                    if (response.isSuccessful) {
                        val user = response.body()
                        Timber.w(Gson().toJson(user))
                        KaitommTokenRepository.saveUser(this@SelectHospitalActivity, user!!)
                        val intent = Intent(
                            this@SelectHospitalActivity,
                            ListGroupActivity::class.java
                        )
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    } else {
                        Timber.e("n/a")
                    }
                }
            })
    }

    // Restores the stored hospital and name into the form and picks the matching tab
    private fun preFill() {
        // On the call from onCreate the list is still null, so only the name fields and tab are
        // restored; the hospital follows after the fetch.
        if (hospitalList != null) {
            val h = hospitalList!!.firstOrNull {
                it.name == project
            }
            if (h != null) {
                onClickCellListener(project)
            }
        }
        // A stored pair takes precedence over the single name; with neither, the two-field tab is
        // shown.
        if (pairName != null) {
            firstNameEditText.setText(pairName!!.first)
            lastNameEditText.setText(pairName!!.second)
            tabLayout.selectTab(tabLayout.getTabAt(0))
        } else if (name.isNotEmpty()) {
            nameEditText.setText(name)
            tabLayout.selectTab(tabLayout.getTabAt(1))
        } else {
            tabLayout.selectTab(tabLayout.getTabAt(0))
        }
    }

    // Login buttons turn green once a hospital and a name are filled in
    private fun checkAllRequired() {
        // The single name field is checked first, and either form being complete turns both
        // buttons green, while each click handler checks only its own form's fields.
        if (isHospitalSelected) {
            if (!nameEditText.text.isNullOrBlank()) {
                loginBut1.setBackgroundResource(R.drawable.bg_color_green)
                loginBut2.setBackgroundResource(R.drawable.bg_color_green)
                return
            }
            if (!firstNameEditText.text.isNullOrBlank() && !lastNameEditText.text.isNullOrBlank()) {
                loginBut1.setBackgroundResource(R.drawable.bg_color_green)
                loginBut2.setBackgroundResource(R.drawable.bg_color_green)
                return
            }
        }
        loginBut1.setBackgroundResource(R.drawable.bg_color_gray)
        loginBut2.setBackgroundResource(R.drawable.bg_color_gray)
    }

}
