/*
 * Common contract for platform details, exposing just a display name.
 */
package dev.mimetix.tempo

interface Platform {
    val name: String
}
