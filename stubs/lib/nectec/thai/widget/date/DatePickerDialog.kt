/*
 * Stand-in for the NECTEC Thai widget's DatePickerDialog (no registry serves it): the platform's
 * date picker, handing the picked day on to the callback as a Calendar.
 */
package nectec.thai.widget.date

import android.content.Context
import java.util.Calendar

class DatePickerDialog(context: Context, private val callback: DateView.DatePickerCallback) {
    private val calendar = Calendar.getInstance()
    /**
     * The platform picker shows Gregorian years, not the Buddhist-era years of the Thai widget's
     * own picker.
     */
    private val dialog = android.app.DatePickerDialog(
        context,
        { _, year, month, day ->
            calendar.set(year, month, day)
            callback.onPicked(null, calendar.clone() as Calendar)
        },
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
    ).apply { setOnCancelListener { callback.onCancel() } }

    fun updateDate(calendar: Calendar) {
        this.calendar.timeInMillis = calendar.timeInMillis
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    fun show() = dialog.show()
}
