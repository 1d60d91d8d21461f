/*
 * Serializable admin settings whose fields all have defaults, so decoding still succeeds when keys
 * are missing.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminConfigDto(
    val killSwitch: Boolean = false,
    val signupOpen: Boolean = false,
    val invites: String = "",
    val version: String = "",
)
