/*
 * Static entry point that forwards bean and resource lookups to one current IServiceLocator, which
 * starts out as a new VolatileServiceLocatorDelegate. init() installs a locator in both this
 * object and VolatileServiceLocatorDelegate.INSTANCE, starts it, and then notifies the
 * ServiceLocatorListener beans in ascending priority. close() swaps in a fresh delegate, clears
 * INSTANCE and then closes the old locator.
 */
package jetbrains.youtrack.spring.runtime

import mu.KLogging
import org.springframework.core.io.Resource

object ServiceLocator : KLogging() {
    private val CLASSPATH_PREFIX = "classpath"

    private val CLASSPATH_WILDCARD_PREFIX = "classpath*:" + "**"

    private val CLASSPATH_REPLACE_PREFIX = "classpath*:"

    private var SERVICE_LOCATOR_INSTANCE: IServiceLocator = VolatileServiceLocatorDelegate()

    @JvmStatic
    val isInited: Boolean
        get() = !SERVICE_LOCATOR_INSTANCE.isFake()

    @JvmStatic
    fun getResources(pattern: String): Array<Resource> {
        return SERVICE_LOCATOR_INSTANCE.resourceLoader.getResources(pattern)
    }

    @JvmStatic
    fun getBean(id: String): Any {
        return SERVICE_LOCATOR_INSTANCE.getBean(id)
    }

    @JvmStatic
    fun getOptionalBean(id: String): Any? {
        return SERVICE_LOCATOR_INSTANCE.getOptionalBean(id)
    }

    @Synchronized
    fun close() {
        if (SERVICE_LOCATOR_INSTANCE.isFake()) {
            return
        }

        // deinit() runs before the old locator closes, so later calls through this object reach
        // the fresh delegate rather than the closing locator.
        val instance = VolatileServiceLocatorDelegate.INSTANCE
        if (instance != null) {
            deinit()
            VolatileServiceLocatorDelegate.INSTANCE = null
            instance.close()
        }
    }

    fun deinit() {
        SERVICE_LOCATOR_INSTANCE = VolatileServiceLocatorDelegate()
    }

    @JvmStatic
    fun closeLocal() {
        SERVICE_LOCATOR_INSTANCE.closeLocal()
    }

    @JvmStatic
    fun init(locator: IServiceLocator) {
        SERVICE_LOCATOR_INSTANCE = locator
        VolatileServiceLocatorDelegate.INSTANCE = locator
        locator.init()
        // Listeners are notified only after locator.init() returns, so they can look up beans from
        // the started locator.
        fireAfterInit()
    }

    @JvmStatic
    fun fireLocalAfterInit() {
        getLocalBeansOfType(ServiceLocatorListener::class.java).values
                .sortedBy { it.priority }
                .forEach { it.onAfterInit() }
    }

    private fun <T> getLocalBeansOfType(type: Class<T>): Map<String, T> {
        return SERVICE_LOCATOR_INSTANCE.getLocalBeansOfType(type)
    }

    private fun <T> getBeansOfType(type: Class<T>): Map<String, T> {
        return SERVICE_LOCATOR_INSTANCE.getBeansOfType(type)
    }

    private fun fireAfterInit() {
        getBeansOfType(ServiceLocatorListener::class.java).values
                .sortedBy { it.priority }
                .forEach { it.onAfterInit() }
    }
}
