/*
 * Adds test patients to the stub backend. patient adds a verified user keyed by phone, with an
 * empty project and names only when given; patientSession also stores that user's stub token in
 * the token repository, as a finished login would.
 */
package com.lanrovik.kaitomm.care.ui.home

import com.google.gson.JsonObject
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import stubs.server.StubState

/**
 * A home patient in the backend, verified, with her names when given.
 */
fun StubState.patient(phone: String, firstName: String? = null, lastName: String? = null): JsonObject = addUser(JsonObject().apply {
    addProperty("username", phone)
    addProperty("verify", true)
    addProperty("project", "")
    firstName?.let { addProperty("firstName", it) }
    lastName?.let { addProperty("lastName", it) }
})

/**
 * The patient's session on this device, as her login left it.
 */
fun StubState.patientSession(phone: String, firstName: String? = null, lastName: String? = null) {
    KaitommTokenRepository.setToken(patient(phone, firstName, lastName)["token"].asString)
}
