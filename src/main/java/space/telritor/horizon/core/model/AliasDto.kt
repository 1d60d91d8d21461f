package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** An alias with its display label and an optional hint. */
@Serializable
data class AliasDto(
    val id: String,
    val label: String,
    val hint: String = "",
)
