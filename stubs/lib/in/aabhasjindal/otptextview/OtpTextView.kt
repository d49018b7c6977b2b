/*
 * Stand-in for OtpTextView (com.github.aabhasr1:OtpView, which no registry serves): one field
 * for the whole code with the members that the app calls. The backend's codes have six digits.
 */
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout

interface OTPListener {
    fun onInteractionListener()
    fun onOTPComplete(otp: String)
}

class OtpTextView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * The length is fixed at six digits in a single field here, while the library's view takes its
     * length from an XML attribute and shows one box per digit.
     */
    private val length = 6
    private val field = EditText(context)
    private var listener: OTPListener? = null

    init {
        field.inputType = InputType.TYPE_CLASS_NUMBER
        field.filters = arrayOf(InputFilter.LengthFilter(length))
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                listener?.onInteractionListener()
                if (s.length == length) listener?.onOTPComplete(s.toString())
            }
        })
        addView(field, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOtpListener(listener: OTPListener) {
        this.listener = listener
    }

    fun getOTP(): String = field.text.toString()

    fun showError() = field.setTextColor(Color.RED)

    fun showSuccess() = field.setTextColor(Color.rgb(0x2E, 0x7D, 0x32))
}
