/*
 * Gives a greeting that names the current platform, from getPlatform.
 */
package dev.mimetix.tempo

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
