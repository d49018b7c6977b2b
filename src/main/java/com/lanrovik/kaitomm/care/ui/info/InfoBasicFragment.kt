/*
 * Shows and edits a user's basic profile (names, phone, national ID, birth date and gender) backed
 * by a PersonalInfoViewModel scoped to the host activity. Once the activity exists, setInput finds
 * the views, fills them from the view model and wires the listeners. The birth date is kept as a
 * Gregorian Date in birthDate, while the text field shows it with a Buddhist-era year and the age
 * field shows the year difference. Gender lives in gender and is shown by coloring one of two
 * buttons. Saving validates every field, writes the values back to the view model, calls
 * updateBasicInfo and reports the result through DialogManager dialogs.
 */
package com.lanrovik.kaitomm.care.ui.info

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.UserModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import nectec.thai.date.DatePrinter
import nectec.thai.widget.date.DatePickerDialog
import nectec.thai.widget.date.DateView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class InfoBasicFragment : Fragment() {

    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance any other
     * fragment of that activity gets, and it keeps the entered values across this fragment's view
     * being recreated.
     */
    lateinit var viewModel: PersonalInfoViewModel

    private lateinit var firstNameTxt: TextInputEditText
    private lateinit var lastNameTxt: TextInputEditText
    private lateinit var phoneNumberTxt: TextInputEditText
    private lateinit var citizenIdTxt: TextInputEditText

    private lateinit var birthDateLayout: TextInputLayout
    private lateinit var birthDateTxt: TextInputEditText
    private lateinit var ageTxt: TextInputEditText
    private lateinit var radioGroup: RadioGroup
    private lateinit var saveBtn: Button
    private lateinit var buttonGenderMale: Button
    private lateinit var buttonGenderFemale: Button
    /**
     * Built in setInput before any click can open the picker; every DatePickerDialog created by
     * showThaiDatePickerDialog reports back through it.
     */
    private lateinit var datePickerCallback: DateView.DatePickerCallback

    /**
     * Gregorian date last picked or loaded; null until one is set, in which case save sends a null
     * birth date to the view model.
     */
    private var birthDate: Date? = null
    /**
     * Defaults to male until setInput loads the stored value; toggleGender is the only place that
     * changes it.
     */
    private var gender: String = "male"

    companion object {
        fun newInstance() = InfoBasicFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_info_basic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to requireActivity() rather than this fragment is what lets the view model's
        // values outlive the fragment.
        viewModel = ViewModelProvider(requireActivity()).get(PersonalInfoViewModel::class.java)
        setInput()
    }

    private fun setInput() {
        // EditText
        firstNameTxt = requireView().findViewById(R.id.input_first_name)
        lastNameTxt = requireView().findViewById(R.id.input_last_name)
        phoneNumberTxt = requireView().findViewById(R.id.input_phone_number)
        birthDateLayout = requireView().findViewById(R.id.input_birth_date_layout)
        birthDateTxt = requireView().findViewById(R.id.input_birth_date)
        radioGroup = requireView().findViewById(R.id.input_radio_group)
        ageTxt = requireView().findViewById(R.id.input_age)
        citizenIdTxt = requireView().findViewById(R.id.input_citizen_id)

        // Views must all be looked up before this point, because the loading steps below write
        // into birthDateTxt, ageTxt and the gender buttons.
        firstNameTxt.setText(viewModel.firstName)
        firstNameTxt.onFocusChangeListener = hideKeypad()
        lastNameTxt.setText(viewModel.lastName)
        lastNameTxt.onFocusChangeListener = hideKeypad()

        phoneNumberTxt.setText(viewModel.phoneNumber)
        phoneNumberTxt.onFocusChangeListener = hideKeypad()
        citizenIdTxt.setText(viewModel.nationalId)
        citizenIdTxt.onFocusChangeListener = hideKeypad()

        // Datepicker
        birthDateLayout.setEndIconOnClickListener {
            showThaiDatePickerDialog()
        }

        // Button
        saveBtn = requireView().findViewById(R.id.btn_save)
        saveBtn.setOnClickListener {
            save()
        }

        buttonGenderMale = requireView().findViewById(R.id.btn_gender_male)
        buttonGenderFemale = requireView().findViewById(R.id.btn_gender_female)

        buttonGenderMale.setOnClickListener {
            toggleGender("male")
        }
        buttonGenderFemale.setOnClickListener {
            toggleGender("female")
        }

        // A null calendar from the picker is ignored; a non-null one updates both the birth date
        // field and the age field.
        datePickerCallback = object : DateView.DatePickerCallback {
            override fun onPicked(view: DateView?, calendar: Calendar?) {
                Timber.i("picked date: ${DatePrinter.print(calendar)}")
                calendar?.let {
                    setBirthDateInput(calendarToDate(it))
                    setAgeInput(calendarToDate(it))
                }
            }

            override fun onCancel() {
                // disregard
            }
        }

        // Load param from view model
        val birthDateStr = viewModel.birthDate
        // A stored string that fails to parse falls back to the current time in
        // convertStringToDate, so the fields then show today and an age of 0.
        if (!birthDateStr.isNullOrEmpty()) {
            val _birthDate = convertStringToDate(birthDateStr)
            birthDate = _birthDate
            setBirthDateInput(_birthDate)
            setAgeInput(_birthDate)
        }

        val genderStr = viewModel.gender
        // An empty or null stored gender is treated as male, matching the field default.
        if (!genderStr.isNullOrEmpty()) {
            toggleGender(genderStr)
        } else {
            toggleGender("male")
        }
    }

    private fun hideKeypad(): View.OnFocusChangeListener {
        // A new listener per call; when a field loses focus, it hides the soft keyboard tied to
        // that view's window, and does nothing if the fragment has no activity.
        return View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val inputMethodManager =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    private fun convertStringToDate(dateString: String): Date {
        // The quoted T and Z are literal text, so the string is read as local time in the device's
        // default zone.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        return try {
            df.parse(dateString)
        } catch (ex: ParseException) {
            ex.printStackTrace()
            Date()
        }
    }

    private fun convertDateToString(dateObj: Date): String {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        return try {
            df.format(dateObj)
        } catch (ex: ParseException) {
            ex.printStackTrace()
            df.format(Date())
        }
    }

    private fun calendarToDate(calendar: Calendar): Date {
        val timeInMillis = calendar.timeInMillis
        return Date(timeInMillis)
    }

    private fun setBirthDateInput(date: Date) {
        // Works on a copy so the Gregorian date kept in birthDate is not shifted.
        val displayDate = date.clone() as Date

        // Buddhist era year
        displayDate.year = displayDate.year + 543
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.PRC)
        val strDate = sdf.format(displayDate)

        birthDateTxt.setText(strDate)
        // Keeps the unshifted date, which is what save converts and what preloads the picker.
        birthDate = date
    }


    private fun setAgeInput(date: Date) {
        // Age is only the difference of calendar years; month and day are ignored, so someone born
        // late in a year already counts that year's birthday from the year's first day.
        val df = SimpleDateFormat("yyyy", Locale.PRC)
        var thisYearCalendar = Calendar.getInstance()
        val timeInMillis = thisYearCalendar.timeInMillis
        val today = Date(timeInMillis)
        val todayStr = df.format(today)
        val todayYear = todayStr.toInt()

        val birthDateYearStr = df.format(date)
        val birthDateYear = birthDateYearStr.toInt()
        val age = todayYear - birthDateYear
        ageTxt.setText("$age")
    }

    private fun showThaiDatePickerDialog() {
        // Without a stored birth date, the dialog opens at its own default date.
        val datePickerDialog = DatePickerDialog(requireContext(), datePickerCallback)
        // update datePickerDialog
        birthDate?.let {
            // Year, month and day are read from the Gregorian date as separate numbers through
            // pattern strings.
            val year = SimpleDateFormat("yyyy").format(it).toInt()
            val month = SimpleDateFormat("MM").format(it).toInt()
            val day = SimpleDateFormat("dd").format(it).toInt()

            val calendar = Calendar.getInstance()
            // Calendar months are zero-based
            calendar.set(year, month - 1, day)
            datePickerDialog.updateDate(calendar)

        }
        datePickerDialog.show()
    }

    private fun mapBirthDateToValue(date: Date): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.PRC)
        return sdf.format(date)
    }

    private fun toggleGender(_gender: String) {
        // Any value other than "male" takes the female branch, but the exact string given is still
        // stored in gender.
        if (_gender == "male") {
            // Colors are applied only while the fragment has a context; when it is detached, the
            // buttons keep their old colors but gender still changes.
            context?.getColor(R.color.primary)?.let {
                buttonGenderMale.setBackgroundColor(
                    it
                )
            }
            val greyColor = context?.getColor(R.color.md_grey_300)
            if (greyColor != null) {
                buttonGenderFemale.setBackgroundColor(greyColor)
            }

        } else {
            context?.getColor(R.color.md_grey_300)?.let {
                buttonGenderMale.setBackgroundColor(
                    it
                )
            }
            val primaryColor = context?.getColor(R.color.primary)
            if (primaryColor != null) {
                buttonGenderFemale.setBackgroundColor(primaryColor)
            }
        }
        gender = _gender
    }

    private fun save() {
        // On invalid input, nothing is written to the view model; isValid has already put error
        // messages on the offending fields.
        if (isValid()) {
            Timber.i("[Personal Info] update basic...")

            // Set param to view model
            viewModel.firstName = firstNameTxt.text.toString()
            viewModel.lastName = lastNameTxt.text.toString()
            viewModel.phoneNumber = phoneNumberTxt.text.toString()
            viewModel.nationalId = citizenIdTxt.text.toString()

            viewModel.gender = gender

            // Saved in the same pattern convertStringToDate reads, so a later visit reloads the
            // same date.
            viewModel.birthDate = birthDate?.let { convertDateToString(it) }

            // The loading dialog is hidden first in both callbacks, before the context check, so
            // it is dismissed even when the fragment has been detached.
            DialogManager.getInstance().showLoading(requireContext())
            viewModel.updateBasicInfo(object : Callback<UserModel> {
                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    DialogManager.getInstance().hideLoading()
                    // The user may have left the screen while the request ran.
                    val context = context ?: return
                    DialogManager.getInstance().showErrorDialog(context, null, null, null)
                }

                override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                    DialogManager.getInstance().hideLoading()
                    val context = context ?: return
                    // An error status means the profile was not saved.
                    if (!response.isSuccessful) {
                        DialogManager.getInstance().showErrorDialog(context, null, null, null)
                        return
                    }
                    DialogManager.getInstance()
                        .showSuccessDialog(context, null, null, object :
                            DialogManager.DialogCallback {
                            override fun onSuccess() {
                                // Completion is signaled only when the user confirms the success
                                // dialog, not when it is cancelled.
                                viewModel.setUpdateBasicComplete()
                            }

                            override fun onCancel() {
                            }

                        })
                }
            })
        }
    }

    private fun isValid(): Boolean {
        // Every field is checked without stopping at the first failure, so all problems show at
        // once, and each passing field has its old error cleared.
        var valid = true

        if (firstNameTxt.text.isNullOrBlank()) {
            firstNameTxt.error = "this field is required."
            valid = false
        } else {
            firstNameTxt.error = null
        }

        if (lastNameTxt.text.isNullOrBlank()) {
            lastNameTxt.error = "this field is required."
            valid = false
        } else {
            lastNameTxt.error = null
        }

        // Only checks that the displayed text is present; it is filled only by setBirthDateInput,
        // from the picker or stored data.
        if (birthDateTxt.text.isNullOrBlank()) {
            birthDateTxt.error = "this field is required."
            valid = false
        } else {
            birthDateTxt.error = null
        }

        if (phoneNumberTxt.text.isNullOrBlank()) {
            phoneNumberTxt.error = "this field is required."
            valid = false
        } else {
            // Must be exactly 10 characters; a wrong length shows the same message as an empty
            // field.
            if (phoneNumberTxt.text?.length != 10) {
                phoneNumberTxt.error = "this field is required."
                valid = false
            } else {
                phoneNumberTxt.error = null
            }
        }

        if (citizenIdTxt.text.isNullOrBlank()) {
            citizenIdTxt.error = "this field is required."
            valid = false
        } else {
            // Must be exactly 13 characters, with the same message as an empty field when the
            // length differs.
            if (citizenIdTxt.text?.length != 13) {
                citizenIdTxt.error = "this field is required."
                valid = false
            } else {
                citizenIdTxt.error = null
            }
        }

        return valid
    }
}
