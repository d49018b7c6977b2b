/*
 * Collects a set of vital-sign readings, a measurement time and symptom checkboxes, then posts
 * them to a remote service and shows the result. onCreate binds the views and seeds the time field
 * with the current moment. The save button runs checkInput to count the numeric fields that are
 * filled. That count picks one of three paths: block the send, ask for confirmation, or send
 * straight away. postData copies the fields, the symptom flags and the stored date into a
 * HealthDataRequest, sends it asynchronously and shows a loading dialog. The server's status then
 * decides which result dialog appears, and that dialog closes the activity.
 */
package com.lanrovik.kaitomm.care.ui.vitalSign

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.HealthDataPayload
import com.lanrovik.kaitomm.care.data.models.HealthDataRequest
import com.lanrovik.kaitomm.care.data.models.HealthDataResponse
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class VitalSignActivity: AppCompatActivity() {

    /**
     * Holds the Gregorian time the user picked, unshifted. Only setInputDateTime writes it.
     * postData reads it with a non-null assertion, which relies on onCreate having already set it.
     */
    private var date: Date? = null

    /**
     * Symptom flags start false and change only through onCheckboxClicked. postData copies them
     * into the payload unchanged.
     */
    private var checkbox_none = false
    private var checkbox_tired = false
    private var checkbox_cough = false
    private var checkbox_sore_throat = false
    private var checkbox_runny = false
    private var checkbox_loss_smell = false
    private var checkbox_conjunctivitis = false
    private var checkbox_diarrhea = false

    private lateinit var buttonBack: Button
    private lateinit var buttonSave: Button
    private lateinit var inputBloodOximeter: TextInputEditText
    private lateinit var inputPulse: TextInputEditText
    private lateinit var inputTemp: TextInputEditText
    private lateinit var inputBloodPressureDia: TextInputEditText
    private lateinit var inputBloodPressureSys: TextInputEditText
    private lateinit var inputDateLayout: TextInputLayout
    private lateinit var inputDate: TextInputEditText
    private lateinit var inputRR: TextInputEditText
    private lateinit var inputRemark: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vital_sign)
        inputBloodOximeter = findViewById(R.id.input_blood_oximeter)
        inputPulse = findViewById(R.id.input_pulse)
        inputTemp = findViewById(R.id.input_temp)
        inputBloodPressureDia = findViewById(R.id.input_blood_pressure_dia)
        inputBloodPressureSys = findViewById(R.id.input_blood_pressure_sys)
        inputDateLayout = findViewById(R.id.input_datetime_layout)
        inputDate = findViewById(R.id.input_datetime)
        inputRR = findViewById(R.id.input_RR)
        inputRemark = findViewById(R.id.input_remark)

        // Tapping the end icon of the date layout is the only way the picker opens.
        inputDateLayout.setEndIconOnClickListener {
            toggleDateTimePicker()
        }

        buttonSave = findViewById(R.id.button_save_and_send)
        buttonSave.setOnClickListener {
            save()
        }

        buttonBack = findViewById(R.id.button_back)
        buttonBack.setOnClickListener {
            finish()
        }

        // Seeds both the text field and the date field with the current time, so a save with no
        // picker interaction still has a timestamp.
        setInputDateTime(Date())
    }

    private fun hideKeypad(): View.OnFocusChangeListener? {
        return View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val imm =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    /**
     * Opens a picker with both its default and its maximum set to the same captured now. This
     * means the user cannot choose a moment later than when the dialog opened. The picked value
     * goes through setInputDateTime, so the text and the stored date stay in step.
     */
    private fun toggleDateTimePicker() {
        val date = Date()
        SingleDateAndTimePickerDialog.Builder(this)
            .curved()
            .minutesStep(1)
            .defaultDate(date)
            .maxDateRange(date)
            .mainColor(getColor(R.color.primary))
            .displayListener(object : SingleDateAndTimePickerDialog.DisplayListener {
                // Both display-listener hooks are empty; the picker's result arrives only through
                // listener.
                override fun onDisplayed(picker: SingleDateAndTimePicker) {
                }

                override fun onClosed(picker: SingleDateAndTimePicker?) {
                }
            })
            .title(getString(R.string.hint_datetime))
            .listener { date ->
                Timber.i("DateTimePicker $date")
                setInputDateTime(date)
            }
            .display()
    }

    /**
     * Formats a shifted copy for display while keeping the real date. Date.year counts years since
     * 1900, so adding 543 moves the year. For example, 15/03/2024 09:30 is shown as "15/03/2567
     * 09:30".
     */
    private fun setInputDateTime(date: Date) {
        // Shown in the Buddhist era (Gregorian year + 543)
        val todayShow = date.clone() as Date
        todayShow.year += 543

        val dateFormat = "dd/MM/yyyy HH:mm"
        val dateText = SimpleDateFormat(dateFormat, Locale.PRC).format(todayShow)
        inputDate.setText(dateText)
        // Stores the unshifted date, so the timestamp sent later stays in the Gregorian calendar.
        this.date = date
    }

    /**
     * Warning dialog used when none of the six numeric fields is filled. It cannot be dismissed by
     * back or by tapping outside. Its only button just dismisses it, so nothing is sent.
     */
    private fun showMinimumInput() {
        MaterialDialog(this).apply {
            cancelable(false)
            cancelOnTouchOutside(false)
            icon(R.drawable.ic_round_warning_24)
            title(text = "ข้อมูลไม่สมบูรณ์")
            message(text = "กรุณากรอกข้อมูลอย่างน้อย 1 ช่อง")
            positiveButton(
                text = "ปิด"
            ) {
                dismiss()
            }
        }.show()
    }

    /**
     * Confirmation used for partly filled input. Cancel only dismisses the dialog. The confirm
     * button dismisses first and then calls postData, so the loading dialog is not stacked over
     * this one.
     */
    private fun showConfirm() {
        MaterialDialog(this).apply {
            cancelable(false)
            cancelOnTouchOutside(false)
            icon(R.drawable.ic_round_warning_24)
            title(text = "ข้อมูลไม่สมบูรณ์")
            message(text = "ท่านกรอกข้อมูลไม่ครบถ้วน อาจจะส่งผลต่อการให้ข้อมูลกับทางแพทย์ได้ไม่เต็มประสิทธิภาพ")
            negativeButton(
                R.string.button_cancel
            ) {
                dismiss()
            }
            positiveButton(
                text = "ยืนยันส่งข้อมูล"
            ) {
                dismiss()
                postData()
            }
        }.show()
    }

    /**
     * Routes on the count from checkInput. A count of 0 blocks the send, 1 to 5 asks for
     * confirmation, and 6 sends at once. For example, with pulse and temperature filled the count
     * is 2, so showConfirm runs.
     */
    private fun save() {
        val mandatoryInputFilled = checkInput()
        if (mandatoryInputFilled == 0) {
            showMinimumInput()
        }else if(mandatoryInputFilled in 1..5) {
            showConfirm()
        }else {
            postData()
        }
    }

    /**
     * Builds the request from the current view state. It is reached only from save or from the
     * confirm button of showConfirm.
     */
    private fun postData() {
        val payload = HealthDataPayload()

        // A blank field leaves the matching payload value as it was when constructed.
        if (!inputBloodOximeter.text.isNullOrBlank())
            payload.bloodOximeter = inputBloodOximeter.text.toString().toDouble()

        if (!inputTemp.text.isNullOrBlank())
            payload.temp = inputTemp.text.toString().toDouble()

        if (!inputPulse.text.isNullOrBlank())
            payload.pulse = inputPulse.text.toString().toDouble()

        if (!inputBloodPressureSys.text.isNullOrBlank())
            payload.bloodPressureSys = inputBloodPressureSys.text.toString().toDouble()

        if (!inputBloodPressureDia.text.isNullOrBlank())
            payload.bloodPressureDia = inputBloodPressureDia.text.toString().toDouble()

        if (!inputRR.text.isNullOrBlank())
            payload.respiratoryRate = inputRR.text.toString().toDouble()

        // The remark is always assigned, as an empty string when nothing was typed; it does not
        // count toward the filled-field total.
        payload.remark = inputRemark.text.toString()

        // Flags are sent exactly as toggled; no rule ties none to the other symptoms.
        payload.none = checkbox_none
        payload.conjunctivitis = checkbox_conjunctivitis
        payload.cough = checkbox_cough
        payload.diarrhea = checkbox_diarrhea
        payload.loss_smell = checkbox_loss_smell
        payload.runny = checkbox_runny
        payload.sore_throat = checkbox_sore_throat
        payload.tired = checkbox_tired

        //date
        val timestamp = date!!.time / 1000

        // The loading dialog is shown before the call is enqueued. Every callback path hides it
        // before it shows anything else.
        DialogManager.getInstance().showLoading(this)

        val body =
            HealthDataRequest(payload, timestamp, KaitommTokenRepository.getRobotId())
        RemoteManager.getInstance()
            .service
            .postHealthData(body)
            .enqueue(object : Callback<HealthDataResponse> {
                // Transport-level failure: the error is logged and a generic error dialog is
                // shown. The activity stays open, so the user can press save again.
                override fun onFailure(call: Call<HealthDataResponse>, t: Throwable) {
                    Timber.e(t)
                    DialogManager.getInstance().hideLoading()

                    DialogManager.getInstance().showErrorDialog(this@VitalSignActivity)
                }

                override fun onResponse(
                    call: Call<HealthDataResponse>,
                    response: Response<HealthDataResponse>
                ) {
                    DialogManager.getInstance().hideLoading()
                    // Only a 2xx response reaches the status check. A status of "bad" shows the
                    // alert dialog with a phone icon. Any other status, and a null body, shows the
                    // success dialog. Both buttons of either dialog finish the activity.
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        if (responseBody?.status == "bad") {
                            DialogManager.getInstance()
                                .showErrorMessageDialog(
                                    this@VitalSignActivity,
                                    "อาการของคุณผิดปกติ\nกรุณาติดต่อพยาบาลโดยเร็ว",
                                    "ติดต่อพยาบาล",
                                    R.drawable.ic_baseline_phone_24,
                                    object : DialogManager.DialogCallback {
                                        override fun onSuccess() {
                                            finish()
                                        }

                                        override fun onCancel() {
                                            finish()
                                        }
                                    })
                        }else {
                            DialogManager.getInstance()
                                .showSuccessMessageDialog(
                                    this@VitalSignActivity,
                                    "อาการของคุณปกติ",
                                    "กลับสู่หน้าหลัก",
                                    callback = object : DialogManager.DialogCallback {
                                        override fun onSuccess() {
                                            finish()
                                        }

                                        override fun onCancel() {
                                            finish()
                                        }
                                    })
                        }

                    } else {
                        // A non-2xx response shows the generic error dialog and leaves the form
                        // open with its input intact.
                        DialogManager.getInstance().showErrorDialog(this@VitalSignActivity)
                    }
                }
            })
    }

    /**
     * Counts how many of the six numeric fields are non-blank, returning 0 to 6. As a side effect
     * it marks each blank field with an error and clears the error on each filled one. So after a
     * confirmed partial send, the blank fields still show errors.
     */
    private fun checkInput(): Int {
        var success = 0

        if (inputBloodOximeter.text.isNullOrBlank()) {
            inputBloodOximeter.error = "this field is required."
        } else {
            inputBloodOximeter.error = null
            success++
        }

        if (inputPulse.text.isNullOrBlank()) {
            inputPulse.error = "this field is required."
        } else {
            inputPulse.error = null
            success++
        }

        if (inputTemp.text.isNullOrBlank()) {
            inputTemp.error = "this field is required."
        } else {
            inputTemp.error = null
            success++
        }

        if (inputBloodPressureSys.text.isNullOrBlank()) {
            inputBloodPressureSys.error = "this field is required."
        } else {
            inputBloodPressureSys.error = null
            success++
        }

        if (inputBloodPressureDia.text.isNullOrBlank()) {
            inputBloodPressureDia.error = "this field is required."
        } else {
            inputBloodPressureDia.error = null
            success++
        }

        if (inputRR.text.isNullOrBlank()) {
            inputRR.error = "this field is required."
        } else {
            inputRR.error = null
            success++
        }

        return success
    }

    /**
     * Updates one symptom flag to match the clicked box's current checked state. Views that are
     * not CheckBox, or whose id matches none of the cases, are ignored.
     */
    fun onCheckboxClicked(view: View) {
        if (view is CheckBox) {
            val checked: Boolean = view.isChecked

            when (view.getId()) {
                R.id.checkbox_none -> {
                    checkbox_none = checked
                }
                R.id.checkbox_conjunctivitis -> {
                    checkbox_conjunctivitis = checked
                }
                R.id.checkbox_cough -> {
                    checkbox_cough = checked
                }
                R.id.checkbox_diarrhea -> {
                    checkbox_diarrhea = checked
                }
                R.id.checkbox_loss_smell -> {
                    checkbox_loss_smell = checked
                }
                R.id.checkbox_runny -> {
                    checkbox_runny = checked
                }
                R.id.checkbox_sore_throat -> {
                    checkbox_sore_throat = checked
                }
                R.id.checkbox_tired -> {
                    checkbox_tired = checked
                }
            }
        }
    }
}
