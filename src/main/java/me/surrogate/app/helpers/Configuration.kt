package me.surrogate.app.helpers

/**
 * Backend addresses. Each is a setting (a JVM system property, e.g. -Dsurrogate.api.url=...) whose
 * default is this machine, where the backend replacement in stubs/ listens.
 */
class Configuration {
    companion object {
        private fun setting(name: String, default: String): String = System.getProperty("surrogate.$name") ?: default

        val HOST: String = setting("host", "127.0.0.1")
        val API_URL: String = setting("api.url", "http://$HOST:8080/api")
        val SOCKET_URL: String = setting("socket.url", "http://$HOST:3000")
        val WSS_SERVER_IP: String = setting("wss.host", HOST)
        val STUN_URL: String = setting("stun.url", "stun:$HOST:3478")
        val TURN_URL: String = setting("turn.url", "turn:$HOST:3478")
        val TURN_USERNAME: String = setting("turn.username", "surrogate")
        val TURN_CREDENTIAL: String = setting("turn.credential", "surrogate")

        /** Bearer token of the signed-in user, kept by whoever loads the account. */
        var TOKEN: String? = ""

        /** True while a push has opened the app for a new connection. */
        var NEW_CONNECTION: Boolean = false
    }
}
