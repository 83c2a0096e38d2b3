/*
 * Wraps an optional identifier in a Lazy, read on demand.
 */
package unnamed

class IdentifierHolder(val identifier: Lazy<String?>)
