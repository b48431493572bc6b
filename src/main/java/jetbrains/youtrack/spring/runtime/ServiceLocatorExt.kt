package jetbrains.youtrack.spring.runtime

import java.util.Locale

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

inline fun <reified Target : Any> getBean(name: String): Target? {
    // The cast is checked against the reified type: a null result passes through, but a bean of
    // another type throws ClassCastException.
    return ServiceLocator.getBean(name) as Target?
}

// The bean id is the class simple name with a lowercase first letter
inline fun <reified Target : Any> getBean(type: Class<Target>): Target? {
    return ServiceLocator.getBean(type.simpleName.take(1).toLowerCase(Locale.ROOT) + type.simpleName.drop(1)) as Target?
}

inline fun <reified Target : Any> getBean(): Target? {
    val name = Target::class.java.simpleName
    // The id follows the same rule, taken from the reified type, so UserService is looked up as
    // userService.
    return ServiceLocator.getBean(name.take(1).toLowerCase(Locale.ROOT) + name.drop(1)) as Target?
}

// Without an explicit name the bean is looked up by the property name
inline fun <reified Target : Any> bean(name: String? = null): ReadOnlyProperty<Any?, Target> {
    return object : ReadOnlyProperty<Any?, Target> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Target {
            val beanName = name ?: property.name
            // The bean is looked up again on every read, and a null result fails the non-null
            // cast.
            return ServiceLocator.getBean(beanName) as Target
        }
    }
}
