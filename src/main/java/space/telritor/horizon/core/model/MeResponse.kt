/*
 * Models a serializable response pairing a user with today's usage, keys, devices and server time.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Only user is required; absent fields decode to their defaults, with serverTime becoming zero.
 */
@Serializable
data class MeResponse(
    val user: UserDto,
    val today: TodayUsage = TodayUsage(),
    val keys: List<KeyDto> = emptyList(),
    val devices: List<DeviceDto> = emptyList(),
    val serverTime: Long = 0,
)
