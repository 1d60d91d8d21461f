/*
 * Serializable optional settings with no version field; every field defaults to null, so a payload
 * may omit any of them.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminConfigPatch(
    val killSwitch: Boolean? = null,
    val signupOpen: Boolean? = null,
    val invites: String? = null,
)
