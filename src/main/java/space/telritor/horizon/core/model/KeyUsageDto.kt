/*
 * Serializable usage counters; any field missing from decoded input defaults to zero.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyUsageDto(
    val input: Long = 0,
    val output: Long = 0,
    val tokens: Long = 0,
    val requests: Long = 0,
    val costMicro: Long = 0,
)
