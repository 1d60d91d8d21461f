package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Сводка использования за сегодняшний день. */
@Serializable
data class TodayUsage(
    val input: Long = 0,
    val output: Long = 0,
    val tokens: Long = 0,
    val requests: Long = 0,
    val costMicro: Long = 0,
    val limit: Long = 500_000,
)
