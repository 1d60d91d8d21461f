package space.telritor.horizon.core.auth

import kotlinx.serialization.Serializable
import space.telritor.horizon.core.model.UserDto

/** The signed-in session as stored on the device by [TokenStore]. */
@Serializable
data class SessionBundle(
    val sessionToken: String,
    val expiresAt: Long,
    val deviceKey: String,
    val deviceKeyExpiresAt: Long,
    val deviceId: String,
    val deviceName: String,
    val user: UserDto,
    val gatewayUrl: String,
)
