/*
 * Shows an editable form of health details and sends the edits to be saved. The values live in a
 * PersonalInfoViewModel scoped to the host activity, so they outlive this fragment's view.
 * onActivityCreated runs after onCreateView has inflated the layout; it looks up the fields, fills
 * them from the ViewModel and wires the listeners. Pressing save copies the field texts back into
 * the ViewModel and calls updateHealthInfo. A loading dialog stays up until the callback, which
 * then shows an error or success dialog; confirming the success dialog marks the update complete
 * on the ViewModel.
 */
package com.lanrovik.kaitomm.care.ui.info

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.UserModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class InfoHealthFragment : Fragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so any fragment that asks the same activity
     * for this class gets this instance.
     */
    lateinit var viewModel: PersonalInfoViewModel

    private lateinit var underlyingDiseaseTxt: TextInputEditText
    private lateinit var medicineTxt: TextInputEditText
    private lateinit var allergyTxt: TextInputEditText
    private lateinit var bloodTypeTxt: TextInputEditText
    private lateinit var weightTxt: TextInputEditText
    private lateinit var heightTxt: TextInputEditText
    private lateinit var emergencyContactTxt: TextInputEditText
    private lateinit var saveBtn: Button

    companion object {
        fun newInstance() = InfoHealthFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_info_health, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to requireActivity() keeps the entered values while the user switches tabs, as
        // long as the activity lives.
        viewModel = ViewModelProvider(requireActivity()).get(PersonalInfoViewModel::class.java)

        // The !! throws if the view is gone or the layout lacks this id; the view exists here
        // because onCreateView returned it.
        underlyingDiseaseTxt = view?.findViewById<TextInputEditText>(R.id.input_underlying_disease)!!
        medicineTxt = view?.findViewById<TextInputEditText>(R.id.input_medicine)!!
        allergyTxt = view?.findViewById<TextInputEditText>(R.id.input_allergy)!!
        bloodTypeTxt = view?.findViewById<TextInputEditText>(R.id.input_blood_type)!!
        weightTxt = view?.findViewById<TextInputEditText>(R.id.input_weight)!!
        heightTxt = view?.findViewById<TextInputEditText>(R.id.input_height)!!
        emergencyContactTxt = view?.findViewById<TextInputEditText>(R.id.input_emergency_contact)!!

        // Prefill from the ViewModel so a recreated fragment shows what was last saved or entered.
        underlyingDiseaseTxt.setText(viewModel.underlyingDisease)
        medicineTxt.setText(viewModel.medicine)
        allergyTxt.setText(viewModel.allergy)
        bloodTypeTxt.setText(viewModel.bloodType)
        weightTxt.setText(viewModel.weight)
        heightTxt.setText(viewModel.height)
        emergencyContactTxt.setText(viewModel.emergencyContact)

        // Each field gets its own listener, so the keyboard is hidden whenever any field loses
        // focus.
        underlyingDiseaseTxt.onFocusChangeListener = hideKeypad()
        medicineTxt.onFocusChangeListener = hideKeypad()
        allergyTxt.onFocusChangeListener = hideKeypad()
        bloodTypeTxt.onFocusChangeListener = hideKeypad()
        weightTxt.onFocusChangeListener = hideKeypad()
        heightTxt.onFocusChangeListener = hideKeypad()
        emergencyContactTxt.onFocusChangeListener = hideKeypad()

        saveBtn = view?.findViewById<Button>(R.id.button_save)!!
        saveBtn.setOnClickListener {
            this.save()
        }
    }

    /**
     * Builds a listener that acts only on focus loss, asking the InputMethodManager to hide the
     * soft keyboard for that view's window; with no attached activity the safe calls make it do
     * nothing.
     */
    private fun hideKeypad(): View.OnFocusChangeListener {
        return View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val imm =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    private fun save() {
        if (isValid()) {
            Timber.i("[Personal Info] update basic...")
            // The ViewModel is updated before the request is sent. If the request fails, it still
            // holds the edited values.
            viewModel.underlyingDisease = underlyingDiseaseTxt.text.toString()
            viewModel.medicine = medicineTxt.text.toString()
            viewModel.allergy = allergyTxt.text.toString()
            viewModel.bloodType = bloodTypeTxt.text.toString()
            viewModel.weight = weightTxt.text.toString()
            viewModel.height = heightTxt.text.toString()
            viewModel.emergencyContact = emergencyContactTxt.text.toString()
            // Every callback path below hides this loading dialog first.
            DialogManager.getInstance().showLoading(requireContext())
            viewModel.updateHealthInfo(object : Callback<UserModel> {
                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    DialogManager.getInstance().hideLoading()
                    // The user may have left the screen while the request ran.
                    val context = context ?: return

                    DialogManager.getInstance().showErrorDialog(context, null, null, null)
                }

                override fun onResponse(
                    call: Call<UserModel>,
                    response: Response<UserModel>,
                ) {
                    DialogManager.getInstance().hideLoading()
                    val context = context ?: return
                    // An error status means the health info was not saved.
                    if (!response.isSuccessful) {
                        DialogManager.getInstance().showErrorDialog(context, null, null, null)
                        return
                    }

                    // Only onSuccess marks the update complete; dismissing through onCancel leaves
                    // the ViewModel's completion state unchanged.
                    DialogManager.getInstance().showSuccessDialog(
                        context,
                        null,
                        null,
                        object : DialogManager.DialogCallback {
                            override fun onSuccess() {
                                viewModel.setUpdateHealthComplete()
                            }

                            override fun onCancel() {
                            }
                        })
                }
            })
        }
    }

    /**
     * save proceeds only when this returns true.
     */
    private fun isValid(): Boolean {
        return true
    }
}
