/*
 * Factory that builds a WebAppClassPathXmlApplicationContext from an array of config locations.
 */
package jetbrains.youtrack.spring.runtime

interface WebAppClassPathXmlApplicationContextCreator {
    fun create(configLocations: Array<String>): WebAppClassPathXmlApplicationContext
}
