package jetbrains.youtrack.spring.controller

import java.util.concurrent.ConcurrentHashMap

import javax.servlet.ServletContext

import org.springframework.beans.factory.config.ConfigurableBeanFactory

/**
 * The local beans of one web application, with their destruction callbacks.
 */
class BeanContainer(val context: ServletContext) {
    // Concurrent, so WebLocalScope may read beans outside writeSyncObject.
    private val beans = ConcurrentHashMap<String, Any>()
    private val destructionCallbacks = ConcurrentHashMap<String, Runnable>()

    /**
     * WebLocalScope creates and removes beans under this lock.
     */
    val writeSyncObject = Any()

    @Volatile
    var isDestroying = false
        private set

    fun getBean(name: String): Any? = beans[name]

    fun setBean(name: String, bean: Any) {
        beans[name] = bean
    }

    fun remove(name: String): Any? {
        destructionCallbacks.remove(name)
        return beans.remove(name)
    }

    fun registerDestructionCallback(name: String, callback: Runnable) {
        destructionCallbacks[name] = callback
    }

    fun destroy(factory: ConfigurableBeanFactory) {
        synchronized(writeSyncObject) {
            isDestroying = true
            // A bean without a registered callback is destroyed through its bean definition.
            beans.forEach { (name, bean) ->
                destructionCallbacks[name]?.run() ?: factory.destroyBean(name, bean)
            }
            beans.clear()
            destructionCallbacks.clear()
        }
    }
}
