/*
 * Declares an onAfterInit callback with an overridable priority defaulting to 1000.
 */
package jetbrains.youtrack.spring.runtime

interface ServiceLocatorListener {
    val priority: Int
        get() = 1000

    fun onAfterInit()
}
