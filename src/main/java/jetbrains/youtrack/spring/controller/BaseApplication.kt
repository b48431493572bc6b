package jetbrains.youtrack.spring.controller

import javax.servlet.ServletContext

/**
 * Binds the servlet context of the web application whose request the current thread serves, so
 * that WebLocalScope finds that application's local beans.
 */
object BaseApplication {
    private val SERVLET_CONTEXT = ThreadLocal<ServletContext>()

    /**
     * Null on a thread that serves no request; WebLocalScope then falls back to its thread-local
     * container.
     */
    @JvmStatic
    fun getServletContext(): ServletContext? = SERVLET_CONTEXT.get()

    /**
     * Called with the request's context when a request starts, and with null when it ends.
     */
    @JvmStatic
    fun setServletContext(context: ServletContext?) {
        if (context == null) SERVLET_CONTEXT.remove() else SERVLET_CONTEXT.set(context)
    }
}
