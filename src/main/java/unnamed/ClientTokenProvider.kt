/*
 * Hands out a client token fixed when the provider is built.
 */
package unnamed

class ClientTokenProvider(private val clientToken: String) {

    fun getClientToken(): String = clientToken
}
