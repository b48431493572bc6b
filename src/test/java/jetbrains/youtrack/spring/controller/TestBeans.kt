/*
 * Beans loaded by the locator tests; each Recorder appends itself to the shared fired list on
 * onAfterInit, which tests read and tearDown must clear.
 */
package jetbrains.youtrack.spring.controller

import jetbrains.youtrack.spring.runtime.ServiceLocatorListener

// Beans of src/test/resources/test/testConfiguration.xml.
class Foo

open class Recorder : ServiceLocatorListener {
    override fun onAfterInit() {
        fired.add(this)
    }

    companion object {
        val fired = mutableListOf<Recorder>()
    }
}

class EarlyRecorder : Recorder() {
    override val priority: Int
        get() = 1
}

class Tracked {
    var closed = false

    fun close() {
        closed = true
    }
}
