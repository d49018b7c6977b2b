/*
 * Exposes the application context and reads device identifiers: a Wi-Fi MAC address, the hardware
 * serial and the telephony device id. getMacAddress asks WifiManager first. If that gives null or
 * the fixed placeholder, it walks the network interfaces for wlan0, then strips the colons and
 * lowercases the result. getSerialNo and getImei follow one shape: on API 26 and above they read
 * directly when the permission check passes, and otherwise they try anyway and fall back if the
 * read throws.
 */
package com.lanrovik.kaitomm.care.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.lanrovik.kaitomm.care.App
import timber.log.Timber
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object Utils {

    /**
     * The application's context, set when the app starts.
     */
    val contextor: Context?
        get() = App.context

    fun isTablet(): Boolean {

        val telephony: TelephonyManager? = contextor?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The phone type is read but not used; every device counts as a tablet.
        telephony!!.phoneType
        return true
    }

    fun getMacAddress(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var macAddress: String? = wifiManager.connectionInfo.macAddress
        if (macAddress == null || macAddress == "02:00:00:00:00:00") {
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    if (!intf.name.equals("wlan0", ignoreCase = true)) continue
                    // A wlan0 interface without a hardware address ends the method with an empty
                    // string, skipping the normalizing and logging below.
                    val mac = intf.hardwareAddress ?: return ""
                    val buf = StringBuilder()
                    // Each byte becomes two uppercase hex digits plus a colon, negative bytes
                    // included, so bytes 0x0A and 0xFF give "0A:FF:" before the trailing colon is
                    // cut.
                    for (b in mac) buf.append(String.format("%02X:", b))
                    if (buf.isNotEmpty()) buf.deleteCharAt(buf.length - 1)
                    macAddress = buf.toString()
                    break
                }
            } catch (e: Exception) {
                /* Ignore..... */
            }
        }
        // If no wlan0 address replaced the placeholder, or the scan threw, the result is
        // "020000000000". Otherwise "AA:BB:CC:DD:EE:FF" ends as "aabbccddeeff".
        macAddress = macAddress ?: "02:00:00:00:00:00"
        macAddress = macAddress.replace(":", "")
        macAddress = macAddress.toLowerCase(Locale.getDefault())
        Timber.d("macAddress: $macAddress")
        return macAddress
    }

    @SuppressLint("HardwareIds")
    fun getSerialNo(context: Context): String? {
        //최신 android sdk 에서 단말기 시리얼 값을 가져 오기 위해서 엑세스 수준이 재지정 되면서, 아래와 같은 코드로 작성 되었습니다.
        var serial: String? = null
        //android sdk 버전이 '26' 이상일때(android OS 8 이상일때)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionUtil.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                serial = Build.getSerial()
            } else {
                // Without the permission the read is still tried. A thrown exception is logged,
                // and the result falls back to Build.SERIAL.
                try {
                    serial = Build.getSerial()
                } catch (e: Exception) {
                    //Serial permission is maybe turned off.
                    Timber.e(e)
                    serial = Build.SERIAL
                }
            }
        } else {
            serial = Build.SERIAL
        }
        return serial
    }

    @SuppressLint("HardwareIds")
    fun getImei(context: Context): String? {
        var imei: String? = null
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // 단말기 식별번호 읽어오기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionUtil.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                imei = telManager.deviceId
            } else {
                // This follows the same pattern as getSerialNo, but a failed read yields null
                // instead of a fallback value.
                try {
                    imei = telManager.deviceId
                } catch (e: Exception) {
                    Timber.e(e)
                    imei = null
                }
            }
        } else {
            imei = telManager.deviceId
        }
        return imei
    }

}
