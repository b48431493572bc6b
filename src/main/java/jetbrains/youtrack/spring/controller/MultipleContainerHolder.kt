/*
 * Keeps one BeanContainer per servlet context in a concurrent map, so each web application in the
 * process has its own local beans; the first container stored for a context stays there.
 */
package jetbrains.youtrack.spring.controller

import java.util.concurrent.ConcurrentHashMap

import javax.servlet.ServletContext

/**
 * One container for each servlet context.
 */
class MultipleContainerHolder : ContainerHolder {
    private val containers = ConcurrentHashMap<ServletContext, BeanContainer>()

    override fun get(context: ServletContext): BeanContainer? = containers[context]

    override fun putIfAbsent(context: ServletContext, container: BeanContainer): BeanContainer =
        containers.putIfAbsent(context, container) ?: container

    override fun remove(container: BeanContainer) {
        // The two-argument remove drops the entry only while the context still maps to this very
        // container.
        containers.remove(container.context, container)
    }

    override fun values(): Collection<BeanContainer> = containers.values

    override fun clear() = containers.clear()

    override val isEmpty: Boolean
        get() = containers.isEmpty()
}
