/*
 * Describes one key as a serializable record: its identifiers, scopes, optional limits and
 * timestamps, revocation flag, device link and today's usage.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input that omits any field;
 * missing nullable fields decode as null.
 */
@Serializable
data class KeyDto(
    val kid: String = "",
    val name: String = "",
    val display: String = "",
    val scopes: List<String> = emptyList(),
    val rpm: Int? = null,
    val tpm: Int? = null,
    val dailyTokens: Long? = null,
    val createdAt: Long? = null,
    val lastUsedAt: Long? = null,
    val expiresAt: Long? = null,
    val revoked: Boolean = false,
    val kind: String = "api",
    val deviceId: String? = null,
    val deviceName: String? = null,
    val today: KeyUsageDto? = null,
)
