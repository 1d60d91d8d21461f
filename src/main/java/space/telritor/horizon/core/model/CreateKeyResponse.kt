/*
 * Serializable result of creating a key, pairing its key details with its secret string.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateKeyResponse(
    val key: KeyDto,
    val secret: String,
)
