/*
 * Describes a serialized poll reply: a required status string plus optional token, user, device,
 * key and gateway fields.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Every field except status defaults to null, so kotlinx.serialization accepts input that carries
 * only status.
 */
@Serializable
data class PairPollResponse(
    val status: String,
    val retryAfterSeconds: Int? = null,
    val sessionToken: String? = null,
    val expiresAt: Long? = null,
    val user: UserDto? = null,
    val device: DeviceDto? = null,
    val deviceKey: String? = null,
    val deviceKeyExpiresAt: Long? = null,
    val gatewayUrl: String? = null,
)
