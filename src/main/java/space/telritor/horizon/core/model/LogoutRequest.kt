/*
 * Serializable payload with one required deviceId, which has no default, so decoding fails when it
 * is absent.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    val deviceId: String,
)
