/*
 * Android entry point for the platform, building a new AndroidPlatform on each call.
 */
package dev.mimetix.tempo

fun getPlatform(): Platform = AndroidPlatform()
