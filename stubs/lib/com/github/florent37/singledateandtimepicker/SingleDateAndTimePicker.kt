/*
 * Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker, which no
 * registry serves): the platform's date and time pickers side by side, read back as one Date.
 */
package com.github.florent37.singledateandtimepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker
import java.util.Calendar
import java.util.Date

/**
 * Stacks a platform date picker over a 24-hour time picker; date joins both with seconds zeroed,
 * and setting it splits a Date back into them.
 */
class SingleDateAndTimePicker(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val datePicker = DatePicker(context)
    val timePicker = TimePicker(context)

    init {
        orientation = VERTICAL
        timePicker.setIs24HourView(true)
        addView(datePicker)
        addView(timePicker)
    }

    var date: Date
        get() = Calendar.getInstance().apply {
            set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
        }.time
        set(value) {
            val calendar = Calendar.getInstance().apply { time = value }
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
            timePicker.minute = calendar.get(Calendar.MINUTE)
        }
}
