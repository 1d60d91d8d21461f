/*
 * Serializable feature switches; a field missing from the data takes its default, which is enabled
 * except for admin and push.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeaturesDto(
    val chat: Boolean = true,
    val usage: Boolean = true,
    val keys: Boolean = true,
    val devices: Boolean = true,
    val admin: Boolean = false,
    val push: Boolean = false,
)
