/*
 * Stand-in for the NECTEC Thai widget's DatePrinter (no registry serves it): a date in Thai with
 * the Buddhist-era year.
 */
package nectec.thai.date

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DatePrinter {
    @JvmStatic
    fun print(calendar: Calendar?): String {
        if (calendar == null) return ""
        val dayMonth = SimpleDateFormat("d MMMM", Locale("th", "TH")).format(calendar.time)
        return "$dayMonth ${calendar.get(Calendar.YEAR) + 543}"
    }
}
