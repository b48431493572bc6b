/*
 * Contract for looking up beans by name or type and for starting and closing the container behind
 * them. ServiceLocator forwards its static calls to one implementation.
 */
package jetbrains.youtrack.spring.runtime

import mu.KLogging
import org.springframework.core.io.support.ResourcePatternResolver

interface IServiceLocator {

    fun getBean(id: String): Any

    fun getOptionalBean(id: String): Any?

    fun <T> getBeansOfType(type: Class<T>): Map<String, T>

    fun <T> getLocalBeansOfType(type: Class<T>): Map<String, T>

    val resourceLoader: ResourcePatternResolver

    fun isFake(): Boolean

    fun init()

    fun close()

    fun closeLocal()


    companion object : KLogging()
}
