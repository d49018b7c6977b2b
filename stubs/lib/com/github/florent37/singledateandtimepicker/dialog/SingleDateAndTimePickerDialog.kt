/*
 * Stand-in for SingleDateAndTimePickerDialog (com.github.florent37:singledateandtimepicker,
 * which no registry serves): the builder's called members, showing the picker in an alert dialog.
 */
package com.github.florent37.singledateandtimepicker.dialog

import android.app.AlertDialog
import android.content.Context
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import java.util.Date

class SingleDateAndTimePickerDialog {

    interface DisplayListener {
        fun onDisplayed(picker: SingleDateAndTimePicker)
        fun onClosed(picker: SingleDateAndTimePicker?)
    }

    fun interface Listener {
        fun onDateSelected(date: Date)
    }

    class Builder(private val context: Context) {
        private var defaultDate = Date()
        private var maxDate: Date? = null
        private var mainColor: Int? = null
        private var title: String? = null
        private var displayListener: DisplayListener? = null
        private var listener: Listener? = null

        /** The wheel look; the platform pickers here have none. */
        fun curved() = this
        /**
         * The step is dropped here, so any minute can be picked; in the library the minute wheel
         * moves in steps of this size.
         */
        fun minutesStep(step: Int) = this
        fun defaultDate(date: Date) = apply { defaultDate = date }
        fun maxDateRange(date: Date) = apply { maxDate = date }
        fun mainColor(color: Int) = apply { mainColor = color }
        fun title(title: String) = apply { this.title = title }
        fun displayListener(listener: DisplayListener) = apply { displayListener = listener }
        fun listener(listener: Listener) = apply { this.listener = listener }

        fun display() {
            val picker = SingleDateAndTimePicker(context)
            picker.date = defaultDate
            maxDate?.let { picker.datePicker.maxDate = it.time }
            AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val date = picker.date
                    listener?.onDateSelected(maxDate?.takeIf { date.after(it) } ?: date)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener { displayListener?.onClosed(picker) }
                .show()
                .also { dialog -> mainColor?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(it) } }
            displayListener?.onDisplayed(picker)
        }
    }
}
