package space.telritor.horizon.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Token counts of a streamed reply; reads the JSON keys prompt_tokens and completion_tokens.
 */
@Serializable
data class UsageDto(
    @SerialName("prompt_tokens") val promptTokens: Int = 0,
    @SerialName("completion_tokens") val completionTokens: Int = 0,
)
