package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Сообщение диалога: [role] и [content]. */
@Serializable
data class ChatMessage(val role: String, val content: String)
