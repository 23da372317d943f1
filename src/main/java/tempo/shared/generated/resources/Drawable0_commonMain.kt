/*
 * Declares the one drawable resource, built on first use. Its collector adds it to the drawable
 * lookup map under its short name.
 */
package tempo.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res puts before paths in readBytes and getUri.
 */
private const val MD: String = "composeResources/tempo.shared.generated.resources/"

private val _drawable_compose_multiplatform = lazy {
    // Holds a single item with an empty qualifier set.
    DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}

public val Res.drawable.compose_multiplatform: DrawableResource by _drawable_compose_multiplatform

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key drops the "drawable:" prefix that the resource id carries.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
