/*
 * Checks the platform greeting, and checks that a bundled Compose resource can be found by name,
 * read as bytes and resolved to an asset URI under Robolectric.
 */
package dev.mimetix.tempo

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tempo.shared.generated.resources.Res
import tempo.shared.generated.resources.allDrawableResources
import tempo.shared.generated.resources.compose_multiplatform

@RunWith(RobolectricTestRunner::class)
class PlatformAndResourcesTest {
    @Test
    fun greetingNamesTheApiLevel() {
        // The greeting carries the API level of the Robolectric device, which this test expects to
        // be 35.
        assertEquals("Hello, Android 35!", Greeting().greet())
    }

    @Test
    fun bundledDrawableIsReadable() {
        // Android creates the library's context provider from the manifest; Robolectric needs asking.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        // The generated map is keyed by the name with an underscore, while the file path read
        // below keeps the hyphen.
        val resource = Res.allDrawableResources.getValue("compose_multiplatform")
        assertEquals(Res.drawable.compose_multiplatform, resource)
        val bytes = runBlocking { Res.readBytes("drawable/compose-multiplatform.xml") }
        // A vector drawable's XML holds a <vector element, so this checks that real content came
        // back.
        assertTrue(String(bytes).contains("<vector"))
        assertEquals(
            "file:///android_asset/composeResources/tempo.shared.generated.resources/drawable/compose-multiplatform.xml",
            Res.getUri("drawable/compose-multiplatform.xml"),
        )
    }
}
