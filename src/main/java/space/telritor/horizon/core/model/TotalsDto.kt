package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Sums over the requested range of days. */
@Serializable
data class TotalsDto(
    val input: Long = 0,
    val output: Long = 0,
    val tokens: Long = 0,
    val requests: Long = 0,
    val costMicro: Long = 0,
)
