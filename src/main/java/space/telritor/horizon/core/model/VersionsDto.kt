/*
 * Serializable pair of integers, min and latest, each defaulting to 1 when absent.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionsDto(
    val min: Int = 1,
    val latest: Int = 1
)
