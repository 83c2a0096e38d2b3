/*
 * Hands out an optional session id fixed at construction.
 */
package unnamed

class SessionIdProvider(private val sessionId: String?) {

    fun getSessionId(): String? = sessionId
}
