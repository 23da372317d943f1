/*
 * Root object for resource access. readBytes and getUri add the resource directory prefix to a
 * relative path. The empty nested objects act as receivers for typed resource properties.
 */
package tempo.shared.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * The read suspends, so it must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/tempo.shared.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/tempo.shared.generated.resources/" + path)

  public object drawable
  public object font
  public object string
  public object array
  public object plurals
}
