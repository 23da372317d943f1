/*
 * Exposes lookup maps from short resource name to resource, one per resource kind, as extension
 * properties on Res. Each map is built on first read and then shared. Only the drawable map is
 * filled, by calling the drawable collector. The string, string array, plural and font maps stay
 * empty.
 */
package tempo.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The collector fills this map by calling put, so a repeated key would replace the earlier entry.
 */
private val allDrawableResourcesDelayed = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}
/**
 * Callers see a read-only Map, but the same mutable instance is behind it.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelayed

/**
 * Nothing fills this map, so every lookup in it returns null.
 */
private val allStringResourcesDelayed = lazy { mutableMapOf<String, StringResource>() }
public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelayed

private val allStringArrayResourcesDelayed = lazy { mutableMapOf<String, StringArrayResource>() }
public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelayed

private val allPluralStringResourcesDelayed = lazy { mutableMapOf<String, PluralStringResource>() }
public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelayed

private val allFontResourcesDelayed = lazy { mutableMapOf<String, FontResource>() }
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelayed
