/*
 * Lets the user create a room under a chosen department. Department names come through the shared
 * view model and are rebuilt into the list behind the auto-complete field on each emission. On
 * confirm, the typed department and room names go to createGroup. Its callback closes the screen
 * when given null, or shows an error read from a JSON body. The observer is attached before
 * getDepartmentByHospital is called, so the first result is not missed.
 */
package com.lanrovik.kaitomm.care.ui.wardCreate

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ErrorModel
import com.lanrovik.kaitomm.care.ui.ward.WardViewModel
import kotlinx.android.synthetic.main.activity_create_group.*

class CreateGroupActivity : AppCompatActivity() {
    lateinit var wardViewModel: WardViewModel
    var adapter: ArrayAdapter<String>? = null
    // Cleared at the start of each emission, so repeated loads don't duplicate entries.
    var departmentList = ArrayList<String>()
    var selectedDepartment = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        wardViewModel = ViewModelProvider(this).get(WardViewModel::class.java)
        wardViewModel.listProjectsModel.observe(this, { listProjectsModel ->
            departmentList.clear()
            listProjectsModel.forEach {
                // The department is the second segment of the path
                val splitPath = it.path?.split(">".toRegex())
                // For a path such as "H>Ward A>Bed", the split gives [H, Ward A, Bed], and index 1
                // yields "Ward A".
                val departmentPath = splitPath!![1]
                departmentList.add(departmentPath)
            }
            adapter = ArrayAdapter(this,R.layout.item_selected_spinner, departmentList)
            adapter!!.setDropDownViewResource(R.layout.item_spinner)
            adapter!!.notifyDataSetChanged()
            (findViewById(R.id.departmentAutoCompleter) as AutoCompleteTextView).setAdapter(adapter)

        })
        wardViewModel.getDepartmentByHospital()

        // Opens the suggestions on every touch, even with empty text. Returning false lets the
        // field still handle the touch itself, for example to place the cursor.
        this.departmentAutoCompleter.setOnTouchListener{ v, event ->
            departmentAutoCompleter.showDropDown()
            false
        }

        (findViewById(R.id.departmentAutoCompleter) as AutoCompleteTextView).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                selectedDepartment = parent.getItemAtPosition(position).toString()
                Toast.makeText(this@CreateGroupActivity, parent.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }



        ConfirmBtn.setOnClickListener {
            // The department is read from the field's text, so a name typed by hand is sent even
            // if it was never picked from the list.
            val departmentName = (this.departmentAutoCompleter.text.trim()).toString()
            val roomName = (this.roomNameTextField.text).toString()
            wardViewModel.createGroup(departmentName,roomName.trim()){
                if (it != null ) {
                    try {
                        val gson = Gson()
                        val errorMessageModel = gson.fromJson(it, ErrorModel::class.java)
                        // A null error field makes the !! throw. The catch below absorbs that,
                        // leaving the previous error text.
                        if(errorMessageModel.error == "Only admin or project member is allowed to create child project" || errorMessageModel.error!!.contains("Data Not Found") ){
                            errorText.text =  resources.getString(R.string.error_allowed_to_create_child_project,wardViewModel.project)
                        }else{
                            errorText.text =  errorMessageModel.error
                        }

                    }catch (e: Exception){
                        // An unreadable error body leaves the error text unchanged
                    }
                    // Shown for every non-null callback, including when parsing failed.
                    errorText.visibility = View.VISIBLE
                }else{
                    finish()
                }
            }




        }

        backButton3.setOnClickListener {
            onBackPressed()
        }

    }
}
