/*
 * Serializable snapshot of one provider's settings, health and daily usage counters.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys.
 */
@Serializable
data class ProviderDto(
    val id: String = "",
    val label: String = "",
    val enabled: Boolean = false,
    val status: String = "unknown",
    val latencyMs: Int = 0,
    val failCount: Int = 0,
    val budgetLimit: Int = 0,
    val budgetUnit: String = "",
    val usedDay: Int = 0,
    val lastError: String = ""
)
