package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * 메시지 도메인 모델.
 */
@Serializable
data class Message(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val status: String = "done",
    val tokensIn: Int = 0,
    val tokensOut: Int = 0,
    val costMicro: Long = 0L,
    val provider: String? = null,
    val model: String? = null,
)
