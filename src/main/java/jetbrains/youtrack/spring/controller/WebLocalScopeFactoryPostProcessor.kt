/*
 * Registers the given WebLocalScope with the bean factory under the scope name local, so beans
 * declared with scope local live in its containers.
 */
package jetbrains.youtrack.spring.controller

import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory

class WebLocalScopeFactoryPostProcessor(private val webLocalScope: WebLocalScope) : BeanFactoryPostProcessor {

    override fun postProcessBeanFactory(factory: ConfigurableListableBeanFactory) {
        factory.registerScope("local", webLocalScope)
    }
}
