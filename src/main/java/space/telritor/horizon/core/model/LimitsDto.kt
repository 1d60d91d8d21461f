/*
 * Serializable numeric limits whose defaults fill any field missing from decoded input;
 * maxBodyBytes defaults to 4 MiB (4,194,304 bytes).
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LimitsDto(
    val rpm: Int = 20,
    val tpm: Int = 60_000,
    val dailyTokens: Long = 250_000L,
    val userDailyTokens: Long = 500_000L,
    val maxOutputTokens: Int = 8192,
    val maxBodyBytes: Int = 4 * 1024 * 1024,
    val maxDevices: Int = 3,
)
