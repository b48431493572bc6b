/*
 * Exercises WebLocalClasspathXmlServiceLocator through the static ServiceLocator facade, with two
 * mock servlet contexts as two web applications. Each test calls start, which sets system
 * properties and installs a locator built against the first context. serving binds a context to
 * the thread, so local-scope beans resolve to that application's container. tearDown resets all
 * shared static state, so tests do not leak into each other.
 */
package jetbrains.youtrack.spring.controller

import javax.servlet.ServletContext

import example.serving

import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.spring.runtime.VolatileServiceLocatorDelegate
import jetbrains.youtrack.spring.runtime.bean
import jetbrains.youtrack.spring.runtime.getBean

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.MDC
import org.springframework.beans.factory.BeanCreationException
import org.springframework.beans.factory.BeanCreationNotAllowedException
import org.springframework.mock.web.MockServletContext

class WebLocalServiceLocatorTest {
    /**
     * Only the first context has init parameters: a domain for the logging MDC, and a value that
     * must win over the system property of the same name.
     */
    private val first = MockServletContext().apply {
        addInitParameter("domain", "first")
        addInitParameter("locator.test.context", "from init parameter")
    }
    private val second = MockServletContext()

    private fun start(): WebLocalClasspathXmlServiceLocator {
        // Both properties are set before the locator is built; locator.test.context is also an
        // init parameter on first.
        System.setProperty("locator.test.context", "from system property")
        System.setProperty("locator.test.system", "from system property")
        val locator = WebLocalClasspathXmlServiceLocator(
            arrayOf("classpath*:test/*Configuration.xml"), registerShutdownHooks = false, servletContext = first
        )
        ServiceLocator.init(locator)
        return locator
    }

    /**
     * Binds the context while looking up tracked, so each call reaches that context's own
     * container.
     */
    private fun tracked(context: ServletContext) = serving(context) { ServiceLocator.getBean("tracked") as Tracked }

    @AfterEach
    fun tearDown() {
        // Unbinds any container a test set on this thread; this also clears the MDC domain, as the
        // thread-container test checks.
        WebLocalScope.removeLocalBeanContainer()
        ServiceLocator.close()
        // The last closeLocal leaves the closed locator behind the placeholder until the next init.
        VolatileServiceLocatorDelegate.INSTANCE = null
        WebLocalScope.CONTAINER_HOLDER.clear()
        Recorder.fired.clear()
        System.clearProperty("locator.test.context")
        System.clearProperty("locator.test.system")
        System.clearProperty("jetbrains.youtrack.singleTierApp")
    }

    @Test
    fun `init loads the configs with their database counterparts`() {
        start()
        assertTrue(ServiceLocator.isInited)
        assertSame(ServiceLocator.getBean("foo"), ServiceLocator.getBean("foo"))
        // start's pattern matches only names ending in Configuration.xml, so this bean comes from
        // a counterpart the locator adds, such as testConfigurationDatabase.xml.
        assertEquals("database", ServiceLocator.getBean("fromDatabase"))
        assertNull(ServiceLocator.getOptionalBean("unknown"))
    }

    @Test
    fun `lookups fail before init, after close and on a closed locator`() {
        fun assertNotInitialized() {
            assertFalse(ServiceLocator.isInited)
            val e = assertThrows<IllegalStateException> { ServiceLocator.getBean("foo") }
            assertEquals("ServiceLocator is not initialized.", e.message)
        }
        assertNotInitialized()
        start()
        ServiceLocator.close()
        assertNotInitialized()

        val locator = start()
        val closedFoo = locator.getBean("foo")
        locator.close()
        // A lookup on a closed instance throws instead of returning null.
        assertThrows<BeanCreationNotAllowedException> { locator.getBean("foo") }
        // init() reopens the locator even where the context refuses a second refresh; the closed
        // context's beans must not come back from the locator's cache.
        runCatching { locator.init() }
        assertNotSame(closedFoo, locator.getBean("foo"))
    }

    @Test
    fun `listeners fire once after init by priority, local ones on request`() {
        start()
        // EarlyRecorder's priority puts earlyListener first; localListener is absent because local
        // listeners wait for fireLocalAfterInit.
        assertEquals(listOf(ServiceLocator.getBean("earlyListener"), ServiceLocator.getBean("listener")), Recorder.fired)
        serving(first) {
            ServiceLocator.fireLocalAfterInit()
            // Only the local listener is added; the two global ones do not fire again.
            assertEquals(3, Recorder.fired.size)
            assertSame(ServiceLocator.getBean("localListener"), Recorder.fired.last())
        }
    }

    @Test
    fun `kotlin lookups find beans by id, type and property name`() {
        start()
        val expected = ServiceLocator.getBean("foo")
        assertSame(expected, getBean<Foo>("foo"))
        assertSame(expected, getBean(Foo::class.java))
        assertSame(expected, getBean<Foo>())
        val foo: Foo by bean()
        assertSame(expected, foo)
        // text is a bean of another type, so the reified cast throws instead of returning null.
        assertThrows<ClassCastException> { getBean<Foo>("text") }
    }

    @Test
    fun `resources are found in directories and, for a root pattern, in jars`() {
        start()
        val configs = ServiceLocator.getResources("classpath*:test/*.xml").map { it.filename }
        assertEquals(setOf("testConfiguration.xml", "testConfigurationDatabase.xml"), configs.toSet())
        // A pattern rooted at ** must also search jar entries; the spring-context jar ships a
        // spring.handlers file.
        val handlers = ServiceLocator.getResources("classpath*:**/spring.handlers").map { it.url.toString() }
        assertTrue(handlers.any { it.startsWith("jar:") && it.contains("spring-context") }, handlers.toString())
    }

    @Test
    fun `placeholders come from the init parameter, then system properties, then the environment`() {
        start()
        // first's init parameter shadows the system property of the same name set in start.
        assertEquals("from init parameter", ServiceLocator.getBean("fromContext"))
        assertEquals("from system property", ServiceLocator.getBean("fromSystem"))
        assertEquals(System.getenv("PATH"), ServiceLocator.getBean("fromEnv"))
    }

    @Test
    fun `local beans are one for each web application`() {
        start()
        assertSame(tracked(first), tracked(first))
        assertNotSame(tracked(first), tracked(second))
        // Non-local beans such as foo are shared by both applications.
        assertSame(serving(first) { ServiceLocator.getBean("foo") }, serving(second) { ServiceLocator.getBean("foo") })
        // With no context bound and no thread container, the local scope refuses to create the
        // bean, and Spring wraps that error.
        val e = assertThrows<BeanCreationException> { ServiceLocator.getBean("tracked") }
        assertEquals("No local bean container provided!", e.cause?.message)
    }

    @Test
    fun `a thread container reaches an application's local beans`() {
        start()
        val local = tracked(first)
        // No context is bound here, so the lookup goes through the thread container.
        WebLocalScope.setLocalBeanContainer(WebLocalScope.getContainer(first))
        assertSame(local, ServiceLocator.getBean("tracked"))
        // Setting the container also puts first's domain init parameter into the MDC.
        assertEquals("first", MDC.get(WebLocalScope.MDC_DOMAIN_KEY))
        // A second set on the same thread is refused; the container is not replaced.
        val e = assertThrows<IllegalStateException> { WebLocalScope.setLocalBeanContainer(WebLocalScope.getContainer(first)) }
        assertEquals("Local container already exists", e.message)
        WebLocalScope.removeLocalBeanContainer()
        assertNull(WebLocalScope.containerDontCreate)
        assertNull(MDC.get(WebLocalScope.MDC_DOMAIN_KEY))
    }

    @Test
    fun `closing destroys local beans and the last local close closes the global context`() {
        start()
        val firstLocal = tracked(first)
        val secondLocal = tracked(second)
        // Closing one application's local scope destroys only its beans and leaves the global
        // locator open.
        serving(first) { ServiceLocator.closeLocal() }
        assertTrue(firstLocal.closed)
        assertFalse(secondLocal.closed)
        assertTrue(ServiceLocator.isInited)
        serving(second) { ServiceLocator.closeLocal() }
        assertTrue(secondLocal.closed)
        assertFalse(ServiceLocator.isInited)

        start()
        val all = listOf(tracked(first), tracked(second))
        // A global close destroys the local beans of every application, not only the bound one.
        ServiceLocator.close()
        assertTrue(all.all { it.closed })
    }

    @Test
    fun `local beans of a type leave out singletons`() {
        val locator = start()
        serving(first) {
            // listener and earlyListener are singletons, so only the local-scope localListener is
            // returned.
            assertEquals(setOf("localListener"), locator.getLocalBeansOfType(Recorder::class.java).keys)
        }
    }

    @Test
    fun `a single-tier application has one container for every servlet context`() {
        // With this property set, newContainerHolder returns a holder that ignores the servlet
        // context, as the assertions show.
        System.setProperty("jetbrains.youtrack.singleTierApp", "true")
        val holder = WebLocalScope.newContainerHolder()
        val container = holder.putIfAbsent(first, BeanContainer(first))
        assertSame(container, holder[second])
        assertSame(container, holder.putIfAbsent(second, BeanContainer(second)))
    }
}
