/*
 * Serializable conversation record holding its title, model, timestamps and messages, where the
 * messages default to an empty list.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val model: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<Message> = emptyList(),
)
