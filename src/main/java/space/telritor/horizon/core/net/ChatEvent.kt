package space.telritor.horizon.core.net

/**
 * A single event from the chat-completion stream. The order on success is:
 * `Connected` (carries `x-horizon-*` headers) → `Delta`* → optional `Usage`
 * → `Done`. On any error mid-stream the producer emits `Failed` then closes.
 */
sealed interface ChatEvent {
    /** Response headers received. Values come from the server's
     *  `x-horizon-*` headers; null when absent. */
    data class Connected(
        val provider: String?,
        val model: String?,
        val costMicro: Long?,
    ) : ChatEvent

    /** Text delta from the assistant turn. */
    data class Delta(val text: String) : ChatEvent

    /** Token usage reported by the server. */
    data class Usage(val input: Int, val output: Int) : ChatEvent

    /** `data: [DONE]` from the server. The producer closes after emitting. */
    data object Done : ChatEvent

    /** Stream aborted. Producer closes after emitting. */
    data class Failed(val status: Int?, val code: String?, val message: String, val retryAfterSeconds: Int?) : ChatEvent
}
