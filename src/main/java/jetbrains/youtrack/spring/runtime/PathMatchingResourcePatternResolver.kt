/*
 * Extends Spring's path-matching resolver with its own classpath lookup and file-system walk.
 * findAllClassPathResources collects classloader URLs into an ordered, duplicate-free set. When
 * the root path is requested, it also adds the root of every classpath entry that holds META-INF.
 * doRetrieveMatchingFiles recurses only into directories the pattern can still match below, and it
 * collects every file or directory that fully matches.
 */
package jetbrains.youtrack.spring.runtime

import mu.KLogging
import org.springframework.core.io.Resource
import org.springframework.core.io.ResourceLoader
import org.springframework.core.io.UrlResource
import org.springframework.util.StringUtils
import java.io.File
import java.io.IOException
import java.net.URL

open class PathMatchingResourcePatternResolver(resourceLoader: ResourceLoader?) : org.springframework.core.io.support.PathMatchingResourcePatternResolver(resourceLoader) {
    override fun findAllClassPathResources(location: String): Array<Resource> {
        var path = location
        // ClassLoader.getResources takes names without a leading slash.
        if (path.startsWith("/")) {
            path = path.substring(1)
        }
        val resourceUrls = classLoader.getResources(path)
        val result = LinkedHashSet<Resource>(16)
        while (resourceUrls.hasMoreElements()) {
            val url = resourceUrls.nextElement()
            result.add(convertClassLoaderURL(url))
        }
        // For the root path, also add every classpath root that contains META-INF.
        if (path == "") {
            val metaInfUrls = classLoader.getResources("META-INF")
            while (metaInfUrls.hasMoreElements()) {
                val url = metaInfUrls.nextElement()
                val str = url.toString()
                // Example: "jar:file:/x/lib.jar!/META-INF" gives the root "jar:file:/x/lib.jar!/".
                val classpathRoot = str.substring(0, str.indexOf("META-INF"))
                result.add(UrlResource(URL(classpathRoot)))
            }
        }
        return result.toTypedArray()
    }

    @Throws(IOException::class)
    override fun doRetrieveMatchingFiles(fullPattern: String, dir: File, result: MutableSet<File>) {
        logger.debug { "Searching directory [" + dir.absolutePath + "] for files matching pattern [" + fullPattern + "]" }
        val dirContents = dir.listFiles()
        if (dirContents == null) {
            logger.warn("Could not retrieve contents of directory [" + dir.absolutePath + "]")
            return
        }
        dirContents.forEach { f ->
            val currPath = StringUtils.replace(f.absolutePath, File.separator, "/")
            if (f.isDirectory && pathMatcher.matchStart(fullPattern, "$currPath/")) {
                doRetrieveMatchingFiles(fullPattern, f, result)
            }
            if (pathMatcher.match(fullPattern, currPath)) {
                result.add(f)
            }
        }
    }

    companion object : KLogging()
}
