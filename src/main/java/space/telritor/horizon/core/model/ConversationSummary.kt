/*
 * Summary of a conversation that carries a message count and preview text in place of the messages
 * themselves.
 */
package space.telritor.horizon.core.model

data class ConversationSummary(
    val id: String,
    val title: String,
    /** Гарантированно не null. */
    val model: String,
    val updatedAt: Long,
    val messageCount: Int,
    val preview: String,
)
