/*
 * Returns a fixed identifier when the classpath or system properties point to a Robolectric, JUnit
 * or Roborazzi test run, and BuildInfo.BUILD_IDENTIFIER otherwise.
 */
package dev.mimetix.tempo.core

fun getEffectiveBuildIdentifier(): String {
    val isUnitTest = try {
        val classpath = System.getProperty("java.class.path") ?: ""
        classpath.contains("robolectric", ignoreCase = true) ||
                classpath.contains("junit", ignoreCase = true) ||
                System.getProperty("roborazzi.test.record") != null ||
                System.getProperty("roborazzi.test.verify") != null
    } catch (e: Throwable) {
        // Any failure while reading the properties counts as a normal run.
        false
    }
    return if (isUnitTest) "202611010000-dev" else BuildInfo.BUILD_IDENTIFIER
}
