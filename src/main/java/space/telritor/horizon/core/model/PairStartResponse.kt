/*
 * Serializable response holding a code, poll token, expiry value and verification URL.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * expiresInSeconds and device have defaults, so input lacking them still decodes, yielding 600 and
 * PairDevice().
 */
@Serializable
data class PairStartResponse(
    val code: String,
    val pollToken: String,
    val expiresAt: Long,
    val verificationUrl: String,
    val expiresInSeconds: Int = 600,
    val device: PairDevice = PairDevice(),
)
