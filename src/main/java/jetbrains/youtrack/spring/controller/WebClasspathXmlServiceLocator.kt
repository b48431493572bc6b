/*
 * Builds a Spring service locator for a web application and, while it is constructed, registers a
 * placeholder configurer so that placeholders in the XML bean definitions resolve against the
 * servlet context, then JVM system properties, then environment variables. Creating the context
 * and the other locator behaviour come from AbstractServiceLocator; this class only adds the
 * resolver.
 */
package jetbrains.youtrack.spring.controller

import javax.servlet.ServletContext

import jetbrains.youtrack.spring.runtime.AbstractServiceLocator
import jetbrains.youtrack.spring.runtime.WebAppClassPathXmlApplicationContext
import jetbrains.youtrack.spring.runtime.WebAppClassPathXmlApplicationContextCreator

import mu.KLogging

import org.springframework.context.support.PropertySourcesPlaceholderConfigurer
import org.springframework.core.env.MapPropertySource
import org.springframework.core.env.MutablePropertySources
import org.springframework.core.env.PropertiesPropertySource
import org.springframework.web.context.support.ServletContextPropertySource

open class WebClasspathXmlServiceLocator(
    configs: Array<String>,
    registerShutdownHooks: Boolean = true,
    creator: WebAppClassPathXmlApplicationContextCreator = WEB_CONTEXT_CREATOR,
    val servletContext: ServletContext
)
    : AbstractServiceLocator(configs, registerShutdownHooks, creator) {
    companion object : KLogging() {
        internal val WEB_CONTEXT_CREATOR = object: WebAppClassPathXmlApplicationContextCreator {
            override fun create(configLocations: Array<String>) = WebAppClassPathXmlApplicationContext(configLocations)
        }

        const val SC = "servletContext"
        const val SYS = "system"
        const val ENV = "env"
    }

    init {
        // This runs during construction, and servletContext is already assigned here because it is
        // a constructor property, which the resolver needs.
        val propertyResolver = doCreatePlaceholderResolver()
        registerPostProcessor(propertyResolver)
        logger.info { "Adding default placeholder resolver: ${propertyResolver.javaClass.simpleName}" }
    }

    fun doCreatePlaceholderResolver(): PropertySourcesPlaceholderConfigurer {
        val propertySources = MutablePropertySources().also {
            // Added first, so a servlet context init parameter wins over a system property or
            // environment variable of the same name; if both an init parameter and a -D option set
            // it, the init parameter is used.
            it.addFirst(ServletContextPropertySource(SC, servletContext))
            it.addLast(PropertiesPropertySource(SYS, System.getProperties()))
            // Environment entries with null values are dropped before the map source is built.
            it.addLast(MapPropertySource(ENV, System.getenv().filterValues { it != null }.mapValues { it.value }))
        }
        val configurer = PropertySourcesPlaceholderConfigurer()
        configurer.setLocalOverride(true)
        configurer.setPropertySources(propertySources)
        return configurer
    }
}
