/*
 * Builds the greeting text by wrapping the given name as "Hello, <name>!".
 */
package dev.mimetix.tempo

fun sayHello(to: String): String = "Hello, $to!"
