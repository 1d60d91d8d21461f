/*
 * Wraps a serializable list of keys that decodes to an empty list when absent.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KeysResponse(
    val keys: List<KeyDto> = emptyList(),
)
