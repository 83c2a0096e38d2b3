/*
 * Wraps the capabilities string in a Lazy, evaluated on demand.
 */
package unnamed

class CapabilitiesHolder(val capabilities: Lazy<String>)
