/*
 * Focus seconds, session count and share for one tag; tagId can be null.
 */
package dev.mimetix.tempo.domain.model

data class TagFocusBreakdown(
    val tagId: Long?,
    val tagName: String,
    val tagColorHex: Long,
    val totalFocusSeconds: Int,
    val sessionCount: Int,
    val shareFraction: Float,
)
