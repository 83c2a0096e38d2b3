/*
 * Marker type for session stores; it declares no members.
 */
package unnamed

interface SessionStore
