/*
 * Serializable per-day usage totals; each field defaults to empty or zero when it is missing from
 * decoded input.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DayUsage(
    val day: String = "",
    val input: Long = 0,
    val output: Long = 0,
    val tokens: Long = 0,
    val requests: Long = 0,
    val costMicro: Long = 0,
    val estimated: Long = 0,
)
