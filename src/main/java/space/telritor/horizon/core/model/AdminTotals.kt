package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Aggregate counts of users, keys and providers. */
@Serializable
data class AdminTotals(
    val users: Int = 0,
    val activeUsers: Int = 0,
    val keys: Int = 0,
    val providersEnabled: Int = 0,
    val providersUp: Int = 0,
)
