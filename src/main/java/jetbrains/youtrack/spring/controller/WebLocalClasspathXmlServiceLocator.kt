/*
 * Extends the web service locator with a local scope. getBean looks in the current local
 * BeanContainer first, then in a cache of global beans, and only then asks the bean factory.
 * Closing a local scope destroys the current container. Once no containers remain, it closes the
 * whole locator, unless a system property read once at class load prevents it.
 */
package jetbrains.youtrack.spring.controller

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import javax.servlet.ServletContext

import jetbrains.youtrack.spring.runtime.WebAppClassPathXmlApplicationContextCreator

import mu.KLogging

import org.springframework.beans.factory.BeanFactoryUtils

class WebLocalClasspathXmlServiceLocator(
    configs: Array<String>,
    registerShutdownHooks: Boolean = true,
    creator: WebAppClassPathXmlApplicationContextCreator = WEB_CONTEXT_CREATOR,
    servletContext: ServletContext
)
    : WebClasspathXmlServiceLocator(configs, registerShutdownHooks, creator, servletContext) {
    companion object : KLogging() {
        private const val DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE_OPTION =
            "jetbrains.mps.webr.doNotCloseGlobalScopeOnLastLocalScopeClose"
        private val DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE =
            java.lang.Boolean.getBoolean(DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE_OPTION)
    }

    private val globalBeans: ConcurrentMap<String, Any> = ConcurrentHashMap()

    override fun getBean(id: String): Any {
        checkClosed(id)
        val container = WebLocalScope.nullableContainer
        // Local beans shadow global ones. Reading nullableContainer may also create the container
        // for the current servlet context.
        var result = container?.getBean(id) ?: globalBeans[id]
        if (result == null) {
            result = beanFactory.getBean(id)
            // A bean that creation stored in the local container (a local-scoped bean) is not
            // cached globally, so it is not handed to callers in other local scopes. If two
            // threads race, putIfAbsent keeps the first instance.
            if (container?.getBean(id) == null) globalBeans.putIfAbsent(id, result)
        }
        return result!!
    }

    override fun <T> getBeansOfType(type: Class<T>): Map<String, T> {
        checkClosed(type.toString())
        return BeanFactoryUtils.beansOfTypeIncludingAncestors(
            beanFactory,
            type,
            false,
            true
        )
    }

    override fun <T> getLocalBeansOfType(type: Class<T>): Map<String, T> {
        checkClosed(type.toString())
        val result = BeanFactoryUtils.beansOfTypeIncludingAncestors(
            beanFactory,
            type,
            true,
            true
        )
        // Only non-singleton beans remain. The names returned by the singleton-only query are
        // removed from the query that includes every scope, which leaves, for example, local and
        // prototype beans.
        for (localName in getBeansOfType(type).keys) {
            result.remove(localName)
        }
        return result
    }

    @Synchronized
    override fun close() {
        // Local containers are destroyed before the global context closes, while the bean factory
        // they are given is still open.
        WebLocalScope.closeAll(beanFactory)
        if (logger.isInfoEnabled) {
            logger.info("Closing global web appplication's scope.")
        }
        super.close()
        globalBeans.clear()
    }

    override fun closeLocal() {
        if (!isClosed) {
            if (logger.isInfoEnabled) {
                logger.info("Closing local web appplication's scope.")
            }
            WebLocalScope.close(beanFactory)

            // closing the last local scope also closes the global one unless the system option disables it
            if (WebLocalScope.isEmpty && !DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE) {
                close()
            }
        }
    }
}
