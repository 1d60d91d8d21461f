/*
 * Serializable record of one device: identity, versions, optional tokens, timestamps and a revoked
 * flag.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when the input omits fields.
 */
@Serializable
data class DeviceDto(
    val id: String = "",
    val name: String = "",
    val model: String = "",
    val android: String = "",
    val appVersion: String = "",
    val kid: String? = null,
    val fcmToken: String? = null,
    val createdAt: Long = 0,
    val lastSeenAt: Long = 0,
    val revoked: Boolean = false,
)
