/*
 * Serializable choice with an optional delta; the JSON key finish_reason fills finishReason, else
 * null.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatChoice(
    val delta: Delta? = null,
    @SerialName("finish_reason") val finishReason: String? = null
)
