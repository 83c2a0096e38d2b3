/*
 * Hands out optional consent info fixed at construction; may be null.
 */
package unnamed

class ConsentProvider(private val consentInfo: String?) {

    fun getConsentInfo(): String? = consentInfo
}
