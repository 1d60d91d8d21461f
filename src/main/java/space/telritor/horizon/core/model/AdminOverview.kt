/*
 * Groups the admin configuration, users, audit entries, providers, totals, today's usage and
 * server time into one serializable snapshot.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable
data class AdminOverview(
    val config: AdminConfigDto = AdminConfigDto(),
    val users: List<UserDto> = emptyList(),
    val audit: List<AuditDto> = emptyList(),
    val providers: List<ProviderDto> = emptyList(),
    val totals: AdminTotals = AdminTotals(),
    val today: TodayUsage = TodayUsage(),
    val serverTime: Long = 0L
)
