/*
 * Builds a Spring XML application context and loads the given config locations during
 * construction, with validation off and bean-definition overriding set as requested. For resource
 * lookup it uses a JBoss VFS resolver when both JBoss classes load, and otherwise a
 * PathMatchingResourcePatternResolver built on this context. Closing the context deinitializes
 * ServiceLocator.
 */
package jetbrains.youtrack.spring.runtime

import mu.KLogging

import org.springframework.context.support.GenericXmlApplicationContext
import org.springframework.core.io.support.ResourcePatternResolver

open class WebAppClassPathXmlApplicationContext @JvmOverloads constructor(configs: Array<String>, allowBeanDefinitionOverriding : Boolean = true) : GenericXmlApplicationContext() {

    protected override fun onClose() {
        ServiceLocator.deinit()
    }

    protected override fun getResourcePatternResolver(): ResourcePatternResolver {
        try {
            Class.forName("org.jboss.virtual.VirtualFileVisitor")

            val c: Class<*> = Class.forName("org.jboss.spring.vfs.VFSResourcePatternResolver")
            val resolver = c.newInstance() as ResourcePatternResolver
            logger.info("Run under jboss 5.x")
            logger.info("Use jboss speific resource pattern resolver.")
            return resolver
        } catch (e: Throwable) {
            logger.info("Use patched resource pattern resolver.")
            return PathMatchingResourcePatternResolver(this)
        }
    }

    init {
        this.setAllowBeanDefinitionOverriding(allowBeanDefinitionOverriding)
        this.setValidating(false)
        this.load(*configs)
    }

    companion object : KLogging()
}
