/*
 * Serializable payload pairing a required email and device with a name that may be omitted.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DevSignInRequest(
    val email: String,
    val name: String? = null,
    val device: DevicePayload,
)
