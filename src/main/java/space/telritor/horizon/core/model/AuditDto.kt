/*
 * Serializable audit record whose fields all have defaults, so JSON missing any key still decodes.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AuditDto(
    val id: String = "",
    val ts: Long = 0,
    val action: String = "",
    val actor: String = "",
    val target: String? = null,
    val meta: JsonObject? = null
)
