package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Один кусок чата: [choices] и необязательный [usage]. */
@Serializable
data class ChatChunk(
    val choices: List<ChatChoice> = emptyList(),
    val usage: UsageDto? = null,
)
