/*
 * Stand-in for the NECTEC Thai widget's DateView (no registry serves it): a text view with the
 * picked date in Thai, and the picker's callback.
 */
package nectec.thai.widget.date

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import nectec.thai.date.DatePrinter
import java.util.Calendar

class DateView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    fun updateDate(calendar: Calendar) {
        text = DatePrinter.print(calendar)
    }

    interface DatePickerCallback {
        fun onPicked(view: DateView?, calendar: Calendar?)
        fun onCancel()
    }
}
