/*
 * Kotlinx-serializable payload bundling a session token, user, device, device key and gateway URL,
 * with separate expiry values for the token and the key.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val ok: Boolean = true,
    val sessionToken: String,
    val expiresAt: Long,
    val user: UserDto,
    val device: DeviceDto,
    val deviceKey: String,
    val deviceKeyExpiresAt: Long,
    val gatewayUrl: String,
)
