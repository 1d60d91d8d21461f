/*
 * Models a chat request body for kotlinx.serialization, with property names used as JSON keys.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * Streaming defaults to on; max_tokens and temperature stay null unless set.
 */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean = true,
    val stream_options: StreamOptions = StreamOptions(),
    val max_tokens: Int? = null,
    val temperature: Double? = null,
)
