/*
 * Implements the Spring scope that keeps beans in a BeanContainer per servlet context, or in a
 * thread-local container when BaseApplication reports no servlet context. The companion resolves
 * the current container, lets a thread install and remove its own container, and destroys one or
 * all containers. The scope methods only read and write the container that this resolution
 * returns. Which ContainerHolder is used is fixed once, from a system property, when the companion
 * is initialised.
 */
package jetbrains.youtrack.spring.controller

import java.util.LinkedList

import javax.servlet.ServletContext

import mu.KLogging

import org.slf4j.MDC
import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.beans.factory.config.Scope

class WebLocalScope : Scope {
    companion object : KLogging() {
        val LOCAL_CONTAINER = ThreadLocal<BeanContainer>()
        val CONTAINER_HOLDER: ContainerHolder = newContainerHolder()
        val containerDontCreate: BeanContainer?
            get() {
                val context = BaseApplication.getServletContext()
                return if (context == null) LOCAL_CONTAINER.get() else CONTAINER_HOLDER[context]
            }

        /**
         * Unlike containerDontCreate, this asks the holder to register a new BeanContainer when
         * the servlet context has none yet.
         */
        val nullableContainer: BeanContainer?
            get() {
                val context = BaseApplication.getServletContext()
                return if (context == null) {
                    LOCAL_CONTAINER.get()
                } else {
                    CONTAINER_HOLDER[context] ?: CONTAINER_HOLDER.putIfAbsent(context, BeanContainer(context))
                }
            }

        val container: BeanContainer
            get() {
                return nullableContainer
                    ?: fail()
            }

        fun fail(): Nothing = throw IllegalStateException("No local bean container provided!")

        @JvmStatic
        fun getContainer(context: ServletContext): BeanContainer {
            return CONTAINER_HOLDER[context] ?: fail()
        }

        @JvmStatic
        fun setLocalBeanContainer(beanContainer: BeanContainer) {
            // A thread may install its own container only when neither the holder nor the
            // thread-local already supplies one for it.
            if (containerDontCreate != null) throw IllegalStateException("Local container already exists")
            LOCAL_CONTAINER.set(beanContainer)

            // Copies the context's domain init parameter into the logging MDC when it is set;
            // removeLocalBeanContainer drops it again.
            beanContainer.context.getInitParameter(MDC_DOMAIN_KEY)?.also {MDC.put(MDC_DOMAIN_KEY, it)}
        }

        @JvmStatic
        fun removeLocalBeanContainer() {
            LOCAL_CONTAINER.remove()
            MDC.remove(MDC_DOMAIN_KEY)
        }

        @JvmStatic
        fun newContainerHolder(): ContainerHolder = if (java.lang.Boolean.getBoolean("jetbrains.youtrack.singleTierApp"))
            SingleContainerHolder() else MultipleContainerHolder()

        @JvmStatic
        fun close(factory: ConfigurableBeanFactory) {
            nullableContainer?.also { container ->
                try {
                    container.destroy(factory)
                } finally {
                    CONTAINER_HOLDER.remove(container)
                    LOCAL_CONTAINER.remove()
                }
            } ?: logger.warn { "No BeanContainer found, maybe WebLocalScope not yet initialized" }
        }

        @JvmStatic
        fun closeAll(factory: ConfigurableBeanFactory) {
            // Destroys a copied list of containers, then clears the holder. If any destroy throws,
            // the rest are skipped and the holder is not cleared.
            LinkedList(CONTAINER_HOLDER.values()).forEach { it.destroy(factory) }
            CONTAINER_HOLDER.clear()
        }

        @JvmStatic
        val isEmpty: Boolean
            get() = CONTAINER_HOLDER.isEmpty

        const val MDC_DOMAIN_KEY = "domain"

        @Deprecated(message = "use field instead", replaceWith = ReplaceWith("containerDontCreate"))
        @JvmStatic
        @JvmName("_getContainerDontCreate")
        fun _getContainerDontCreate(): BeanContainer? = containerDontCreate

        @Deprecated(message = "use field instead", replaceWith = ReplaceWith("nullableContainer"))
        @JvmStatic
        @JvmName("_getNullableContainer")
        fun _getNullableContainer(): BeanContainer? = nullableContainer

        @Deprecated(message = "use field instead", replaceWith = ReplaceWith("container"))
        @JvmStatic
        @JvmName("_container")
        fun _container(): BeanContainer = container
    }

    override fun resolveContextualObject(key: String?): Any? {
        return null
    }

    override fun get(name: String, objectFactory: ObjectFactory<*>): Any {
        val container = container

        var result = container.getBean(name)
        if (result != null) {
            return result
        }

        // The fast path above reads without locking. New beans are refused once the container is
        // being destroyed.
        if (container.isDestroying) throw IllegalStateException("Container already closed")

        // The name is checked again under the container's write lock, so two threads racing for
        // the same name create and store only one instance. A null from the factory is not stored.
        synchronized(container.writeSyncObject) {
            result = container.getBean(name)
            if (result != null) {
                return result!!
            }

            result = objectFactory.getObject()
            if (result != null) {
                container.setBean(name, result!!)
            }
        }

        return result!!
    }

    override fun remove(name: String?): Any? {
        val container = container
        return synchronized(container.writeSyncObject) {
            container.remove(name!!)
        }
    }

    override fun registerDestructionCallback(name: String, callback: Runnable) {
        container.registerDestructionCallback(name, callback)
    }

    override fun getConversationId(): String? {
        return null
    }
}
