/*
 * Wraps a Spring application context built from XML config locations and serves beans from it by
 * name or type. The constructor pairs each location with a database counterpart, builds the
 * context through the creator and can register a JVM shutdown hook, but the context is only
 * refreshed in init(). Name lookups go through a synchronized cache that close() clears, and every
 * lookup first checks the volatile isClosed flag, which init() resets.
 */
package jetbrains.youtrack.spring.runtime

import mu.KLogging
import org.springframework.beans.factory.BeanCreationNotAllowedException
import org.springframework.beans.factory.BeanFactoryUtils
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.context.support.AbstractApplicationContext
import org.springframework.core.io.support.ResourcePatternResolver

abstract class AbstractServiceLocator(configs: Array<String>, registerShutdownHooks: Boolean, creator: WebAppClassPathXmlApplicationContextCreator=DEFAULT_CONTEXT_CREATOR) : IServiceLocator {
    private var applicationContext: AbstractApplicationContext
    private val nameToBean = hashMapOf<String, Any>()
    @Volatile
    var isClosed = false
        private set

    init {
        logAllInitConfigs(configs)
        applicationContext = creator.create(addDatabaseConfigsLocations(configs))
        if (registerShutdownHooks) {
            applicationContext.registerShutdownHook()
        }
    }

    /**
     * Must be called before init(), since Spring applies factory post-processors during refresh().
     */
    protected fun registerPostProcessor(beanFactoryPostProcessor: BeanFactoryPostProcessor) {
        applicationContext.addBeanFactoryPostProcessor(beanFactoryPostProcessor)
    }

    protected fun logAllInitConfigs(configs: Array<String>) {
        logger.debug {
            """----------------------------------------
            Init xml spring configuration with configs:
             ${configs.map { "    $it" }}
             ----------------------------------------
        """.trimIndent()
        }
    }

    override fun isFake() = false

    @Synchronized
    override fun init() {
        isClosed = false
        // Refresh loads the bean definitions and creates the singletons, so lookups belong after
        // this call.
        applicationContext.refresh()
    }

    protected val beanFactory: ConfigurableListableBeanFactory
        get() = applicationContext.beanFactory

    /**
     * The first lookup of an id asks the factory and caches the result. Later calls return the
     * cached object until close() clears the cache.
     */
    override fun getBean(id: String): Any {
        checkClosed(id)
        synchronized(nameToBean) {
            var res = nameToBean[id]
            if (res == null) {
                res = beanFactory.getBean(id)
                nameToBean[id] = res
            }
            return res ?: throw IllegalStateException("Bean $id not found")
        }
    }

    override fun getOptionalBean(id: String): Any? {
        checkClosed(id)
        // containsBean guards the lookup, so a missing id yields null rather than a factory
        // exception.
        return if (beanFactory.containsBean(id)) getBean(id) else null
    }

    override fun <T> getBeansOfType(type: Class<T>): Map<String, T> {
        checkClosed(type.toString())
        // Not cached: each call asks this factory and its parent factories.
        return BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type)
    }

    override fun <T> getLocalBeansOfType(type: Class<T>): Map<String, T> {
        // Returns a new empty map here, so listeners are not found through this method.
        return hashMapOf()
    }

    override val resourceLoader: ResourcePatternResolver
        get() = applicationContext

    @Synchronized
    override fun close() {
        logger.debug("Close xml spring configuration.")
        // The flag is set before the context closes, so concurrent lookups fail in checkClosed
        // instead of reaching a closing factory.
        isClosed = true
        applicationContext.close()
        nameToBean.clear()
    }

    override fun closeLocal() {
    }

    // Each config location is followed by its *ConfigurationDatabase counterpart.
    private fun addDatabaseConfigsLocations(configs: Array<String>): Array<String> {
        val res = arrayListOf<String>()
        configs.forEach { c ->
            res.add(c)
            if (c.contains("*.")) {
                res.add(c.replace("*.", "*ConfigurationDatabase."))
            } else {
                res.add(c.replace("*Configuration.xml", "*ConfigurationDatabase.xml"))
            }
        }
        return res.toTypedArray()
    }

    /**
     * Open, so subclasses can change the check. The volatile flag lets this read happen without
     * the lock that close() holds.
     */
    protected open fun checkClosed(beanName: String) {
        if (isClosed) {
            throw BeanCreationNotAllowedException(beanName, "Bean creation not allowed while this factory is in destruction (Do not request a bean from a BeanFactory in a destroy method implementation!)")
        }
    }


    companion object : KLogging() {
        val DEFAULT_CONTEXT_CREATOR = object : WebAppClassPathXmlApplicationContextCreator {
            override fun create(configLocations: Array<String>): WebAppClassPathXmlApplicationContext {
                return WebAppClassPathXmlApplicationContext(configLocations)
            }
        }
    }
}
