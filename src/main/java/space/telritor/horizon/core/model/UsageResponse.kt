package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Usage response: today's counters, daily history, totals and keys. */
@Serializable
data class UsageResponse(
    val today: TodayUsage = TodayUsage(),
    val days: List<DayUsage> = emptyList(),
    val totals: TotalsDto = TotalsDto(),
    val keys: List<KeyDto> = emptyList(),
    val serverTime: Long = 0,
)
