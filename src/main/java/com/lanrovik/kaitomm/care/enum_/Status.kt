/*
 * Approval states, each paired with its lowercase string name.
 */
package com.lanrovik.kaitomm.care.enum_

enum class Status(val lowerCaseName: String) {
    APPROVED("approved"), REQUESTED("requested");
}
