/*
 * Serializable health check result with a default for every field, so a missing field decodes as
 * empty text, false, zero or null.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HealthResultDto(
    val id: String = "",
    val label: String = "",
    val ok: Boolean = false,
    val disabled: Boolean = false,
    val status: Int = 0,
    val latencyMs: Int = 0,
    val error: String? = null,
)
