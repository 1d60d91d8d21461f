/*
 * Serializable request body that holds a single DevicePayload in its device property.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PairStartRequest(val device: DevicePayload)
