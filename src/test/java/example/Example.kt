package example

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

import javax.servlet.ServletContext
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.youtrack.spring.controller.BaseApplication
import jetbrains.youtrack.spring.controller.WebLocalClasspathXmlServiceLocator
import jetbrains.youtrack.spring.controller.WebLocalScope
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder

/**
 * Two web applications, /a and /b, on embedded Jetty: one ServiceLocator for both, local beans for
 * each. Started by `mvn -q test-compile exec:java`; the first argument is the port.
 */
fun main(args: Array<String>) {
    val server = Server(InetSocketAddress("127.0.0.1", args.firstOrNull()?.toInt() ?: 8080))
    server.handler = ContextHandlerCollection(webApplication("/a", "a.example"), webApplication("/b", "b.example"))
    // Ctrl-C stops the applications, and so closes their local scopes, then the global one.
    server.stopAtShutdown = true
    server.start()
    server.join()
}

private fun webApplication(path: String, domain: String) = ServletContextHandler().apply {
    contextPath = path
    setInitParameter(WebLocalScope.MDC_DOMAIN_KEY, domain)
    addEventListener(LocatorListener())
    addServlet(ServletHolder(CountingServlet()), "/*")
}

// Binds the application's context to this thread, so that its local beans are found; the tests
// serve their requests through it too.
internal fun <T> serving(context: ServletContext, block: () -> T): T {
    BaseApplication.setServletContext(context)
    try {
        return block()
    } finally {
        BaseApplication.setServletContext(null)
    }
}

class LocatorListener : ServletContextListener {
    override fun contextInitialized(event: ServletContextEvent) {
        // The first application to start builds the locator that all of them share.
        if (!ServiceLocator.isInited) {
            ServiceLocator.init(WebLocalClasspathXmlServiceLocator(
                arrayOf("classpath*:example/*Configuration.xml"),
                registerShutdownHooks = false,
                servletContext = event.servletContext
            ))
        }
    }

    override fun contextDestroyed(event: ServletContextEvent) {
        serving(event.servletContext) { ServiceLocator.closeLocal() }
    }
}

class CountingServlet : HttpServlet() {
    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        serving(request.servletContext) {
            val requests = ServiceLocator.getBean("requests") as AtomicInteger
            response.contentType = "text/plain"
            response.writer.print(
                "greeting: ${ServiceLocator.getBean("greeting")}\n" +
                "database: ${ServiceLocator.getBean("database")}\n" +
                "requests to ${request.contextPath}: ${requests.incrementAndGet()}\n"
            )
        }
    }
}
