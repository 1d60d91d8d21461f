/*
 * Describes one device as a kotlinx.serialization data class of five required strings.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DevicePayload(
    val id: String,
    val name: String,
    val model: String,
    val android: String,
    val appVersion: String,
)
