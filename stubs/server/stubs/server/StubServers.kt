/*
 * Starts the stand-ins for the servers that the app talks to, once a process, on the
 * ports of the host settings (system properties kaitomm.host and the like, as pom.xml sets them
 * for the tests); reset() gives each test the seed state.
 */
package stubs.server

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockWebServer

object StubServers {
    val state = StubState()
    private var backend: MockWebServer? = null
    lateinit var signalling: SignallingServer

    @Synchronized
    fun start(): StubState {
        state.reset()
        if (backend == null) {
            val host = System.getProperty("kaitomm.host")
            val careBackend = CareBackend(state, host)
            backend = MockWebServer().apply {
                setDispatcher(careBackend)
                start(HttpUrl.get(host).port())
            }
            signalling = SignallingServer(state, careBackend, HttpUrl.get(System.getProperty("kaitomm.signalling.host")).port())
        }
        return state
    }
}
