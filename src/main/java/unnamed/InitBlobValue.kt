/*
 * Names where an init blob lives: a value store and key.
 */
package unnamed

class InitBlobValue(val store: ValueStore, val key: String)
