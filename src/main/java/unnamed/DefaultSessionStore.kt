/*
 * Holds the session values a request is built from: fixed state, token and configuration, a
 * metadata store, optional init data, and a token slot that starts empty and any thread may set.
 */
package unnamed

import com.google.protobuf.ByteString
import java.util.concurrent.atomic.AtomicReference

class DefaultSessionStore(
    val metadataReader: ValueStore,
    val initData: InitData?,
    private val sessionState: ByteString,
    private val sessionToken: ByteString,
    private val configuration: SessionConfiguration
) : SessionStore {

    /**
     * Empty until a token is stored.
     */
    val cachedToken = AtomicReference(ByteString.EMPTY)

    fun getSessionState(): ByteString = sessionState

    fun getSessionToken(): ByteString = sessionToken

    fun getConfiguration(): SessionConfiguration = configuration
}
