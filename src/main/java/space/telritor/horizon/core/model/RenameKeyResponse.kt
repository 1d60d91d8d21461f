/*
 * Kotlinx-serializable payload that wraps one KeyDto under the field name key.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RenameKeyResponse(
    val key: KeyDto,
)
