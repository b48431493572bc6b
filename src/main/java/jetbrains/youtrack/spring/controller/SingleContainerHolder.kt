/*
 * Keeps at most one BeanContainer in an atomic reference and ignores the servlet context, so every
 * web application in the process shares the same local beans.
 */
package jetbrains.youtrack.spring.controller

import java.util.concurrent.atomic.AtomicReference

import javax.servlet.ServletContext

/**
 * One container for the whole process, returned for any servlet context.
 */
class SingleContainerHolder : ContainerHolder {
    private val container = AtomicReference<BeanContainer?>()

    override fun get(context: ServletContext): BeanContainer? = container.get()

    override fun putIfAbsent(context: ServletContext, container: BeanContainer): BeanContainer =
        this.container.updateAndGet { it ?: container }!!

    override fun remove(container: BeanContainer) {
        // Clears only while this very container is the one held.
        this.container.compareAndSet(container, null)
    }

    override fun values(): Collection<BeanContainer> = listOfNotNull(container.get())

    override fun clear() = container.set(null)

    override val isEmpty: Boolean
        get() = container.get() == null
}
