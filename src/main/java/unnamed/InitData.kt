/*
 * Carries an optional map of module configuration strings.
 */
package unnamed

class InitData(val moduleConfigs: Map<String, String>?)
