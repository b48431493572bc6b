/*
 * Forwards each IServiceLocator call except isFake to the locator stored in the shared volatile
 * INSTANCE field. It reads that field again on every call. Any forwarded call made while INSTANCE
 * is null throws IllegalStateException.
 */
package jetbrains.youtrack.spring.runtime

import org.springframework.core.io.support.ResourcePatternResolver

class VolatileServiceLocatorDelegate : IServiceLocator {

    /**
     * Answers true whether or not INSTANCE has been set.
     */
    override fun isFake(): Boolean {
        return true
    }

    companion object {
        /**
         * Volatile, so an assignment made on one thread is seen by calls on other threads.
         */
        @Volatile var INSTANCE: IServiceLocator? = null
    }

    protected fun instance(): IServiceLocator {
        return checkNotNull(INSTANCE) { "ServiceLocator is not initialized." }
    }

    override fun getBean(id: String): Any = instance().getBean(id)

    override fun getOptionalBean(id: String): Any? = instance().getOptionalBean(id)
    override fun <T> getBeansOfType(type: Class<T>): Map<String, T> = instance().getBeansOfType<T>(type)
    override fun <T> getLocalBeansOfType(type: Class<T>): Map<String, T> = instance().getLocalBeansOfType(type)
    override val resourceLoader: ResourcePatternResolver get() = instance().resourceLoader
    override fun init() = instance().init()
    override fun close() = instance().close()
    override fun closeLocal() = instance().closeLocal()
}
