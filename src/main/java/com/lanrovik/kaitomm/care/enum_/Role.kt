/*
 * User roles, each paired with its lowercase, underscore-separated string name.
 */
package com.lanrovik.kaitomm.care.enum_

enum class Role(val lowerCaseName: String) {
    NURSE("nurse"), DOCTOR("doctor"), HOSPITAL_PATIENT("hospital_patient"), HOME_PATIENT("home_patient"), GROUP("group");
}
