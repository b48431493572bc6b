package jetbrains.youtrack.spring.controller

import javax.servlet.ServletContext

/**
 * Holds the local bean containers of the web applications in this process.
 */
interface ContainerHolder {
    operator fun get(context: ServletContext): BeanContainer?

    /**
     * Returns the container held for the context afterwards: the one already there, or the given
     * one.
     */
    fun putIfAbsent(context: ServletContext, container: BeanContainer): BeanContainer

    fun remove(container: BeanContainer)

    fun values(): Collection<BeanContainer>

    fun clear()

    val isEmpty: Boolean
}
