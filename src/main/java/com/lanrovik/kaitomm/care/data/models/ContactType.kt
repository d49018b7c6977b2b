/*
 * Three contact kinds: an active patient, an inactive patient, or a user.
 */
package com.lanrovik.kaitomm.care.data.models

enum class ContactType {
    ACTIVE_PATIENT,
    INACTIVE_PATIENT,
    USER
}
