/*
 * Call phases, each paired with its lowercase string name.
 */
package com.lanrovik.kaitomm.care.enum_

enum class CallState(val lowerCaseName: String) {
    IDLE("idle"), REQUESTING("requesting"), CALLING("calling"), RECEIVING("receiving");
}
