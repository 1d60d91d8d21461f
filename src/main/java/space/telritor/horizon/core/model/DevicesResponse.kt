/*
 * Holds a serializable DeviceDto list, which decodes as empty when devices is absent.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(val devices: List<DeviceDto> = emptyList())
