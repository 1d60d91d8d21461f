/*
 * Serializable pairing of a deviceId with an fcmToken, neither having a default.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FcmRequest(
    val deviceId: String,
    val fcmToken: String,
)
