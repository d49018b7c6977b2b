/*
 * Checks that `KaitommTokenRepository` persists a saved user to preferences and reads every field
 * back after its in-memory token cache is cleared. It also checks that the client token is stored
 * apart from the user token, and that removing the user unsubscribes the device from the
 * hospital's Firebase topic.
 */
package com.lanrovik.kaitomm.care.data.repository

import com.google.firebase.messaging.FirebaseMessaging
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.startServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KaitommTokenRepositoryTest {
    @Test
    fun savedUserReadsBackFromThePreferences() {
        startServers()
        val user = UserModel().apply {
            username = "0812345678"
            project = "Hospital A>Ward 1>Group 1"
            token = "user-token"
            firstName = "Somchai"
        }
        // The role is saved along with the user and is read back by `getRole`.
        KaitommTokenRepository.saveUser(RuntimeEnvironment.getApplication(), user, Role.NURSE)

        // As in a new process: the cached token is gone, everything comes from the preferences.
        KaitommTokenRepository::class.java.getDeclaredField("currentToken").apply { isAccessible = true }
            .set(KaitommTokenRepository, null)
        // A client token, got meanwhile, is kept apart from the user's.
        KaitommTokenRepository.setKaitommToken("client-token")

        assertEquals("0812345678", KaitommTokenRepository.getUsername())
        assertEquals("Hospital A>Ward 1>Group 1", KaitommTokenRepository.getProject())
        assertEquals(Role.NURSE, KaitommTokenRepository.getRole())
        assertEquals("user-token", KaitommTokenRepository.getToken())
        assertEquals("client-token", KaitommTokenRepository.getKaitommToken())
        assertEquals("Somchai", KaitommTokenRepository.getUserData().firstName)

        // Removed, the user leaves her hospital's topic.
        val messaging = FirebaseMessaging.getInstance()
        // The private `topics` set is read once, and the same object is checked before and after
        // removal.
        val topics = messaging.javaClass.getDeclaredField("topics").apply { isAccessible = true }.get(messaging) as Set<*>
        FirebaseRepository().subscribeToProject("Hospital A>Ward 1>Group 1", "")
        // The expected topic is "project_" followed by the first path segment, "Hospital A",
        // lowercased with its space turned into an underscore.
        assertTrue("project_hospital_a" in topics)
        KaitommTokenRepository.removeUserData()
        assertFalse("project_hospital_a" in topics)
    }
}
