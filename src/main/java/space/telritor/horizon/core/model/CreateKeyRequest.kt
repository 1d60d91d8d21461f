/*
 * Serializable request naming a new key; dailyTokens defaults to null when omitted.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateKeyRequest(
    val name: String,
    val dailyTokens: Long? = null,
)
