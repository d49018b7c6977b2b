/*
 * Shows one fixed screen with the device serial, set once in onCreate. Nothing in this activity
 * moves on from it, and it reads nothing else.
 */
package com.lanrovik.kaitomm.care.ui.kiosk

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.util.Utils

/**
 * Where a kiosk waits while the backend has no user for its serial number; the serial is shown
 * so that the care team can register it.
 */
class KioskIdleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kiosk_idle)
        findViewById<TextView>(R.id.text_serial).text = Utils.getSerialNo(this)
    }
}
