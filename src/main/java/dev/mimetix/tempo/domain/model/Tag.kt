/*
 * A named, colored label with an archive flag and a sort position.
 */
package dev.mimetix.tempo.domain.model

data class Tag(
    val id: Long,
    val name: String,
    val colorHex: Long,
    val isArchived: Boolean = false,
    val sortOrder: Int = 0,
)
