/*
 * Serializable body holding a key's new name, which decoding requires.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RenameKeyRequest(val name: String)
