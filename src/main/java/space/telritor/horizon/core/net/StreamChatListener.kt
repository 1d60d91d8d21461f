/*
 * Turns OkHttp server-sent-event callbacks for one chat turn into ChatEvent values on a coroutine
 * producer channel. onOpen sends Connected from response headers, and onEvent turns each payload
 * into Delta and Usage events or ends with Done. onClosed and onFailure end the channel, the
 * latter after sending Failed.
 */
package space.telritor.horizon.core.net

import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import space.telritor.horizon.core.model.ApiErrorEnvelope
import space.telritor.horizon.core.model.ChatChunk

/** Forwards OkHttp SSE callbacks onto a [ProducerScope]. */
internal class StreamChatListener(
    private val scope: ProducerScope<ChatEvent>,
    private val api: HorizonApi,
) : EventSourceListener() {

    override fun onOpen(eventSource: EventSource, response: Response) {
        scope.trySend(
            ChatEvent.Connected(
                provider = response.header("x-horizon-provider"),
                model = response.header("x-horizon-model"),
                costMicro = response.header("x-horizon-cost-micro")?.toLongOrNull(),
            ),
        )
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        if (data == "[DONE]") {
            scope.trySend(ChatEvent.Done)
            // Closing after Done ends collection even if the server keeps the connection open.
            scope.close()
            return
        }
        val parsed = runCatching {
            api.json.decodeFromString(ChatChunk.serializer(), data)
        }.getOrNull() ?: return
        for (choice in parsed.choices) {
            // Null or empty content is skipped; each remaining choice yields its own Delta, in
            // order.
            choice.delta?.content?.takeIf { it.isNotEmpty() }?.let {
                scope.trySend(ChatEvent.Delta(it))
            }
        }
        parsed.usage?.let {
            scope.trySend(ChatEvent.Usage(input = it.promptTokens, output = it.completionTokens))
        }
    }

    override fun onClosed(eventSource: EventSource) {
        // Server closed the stream; close the channel cleanly.
        scope.close()
    }

    override fun onFailure(eventSource: EventSource, throwable: Throwable?, response: Response?) {
        // A missing or unreadable body gives empty text, so the envelope decode fails and env is
        // null.
        val bodyText = runCatching { response?.body?.string() }.getOrNull().orEmpty()
        val env = runCatching {
            api.json.decodeFromString(ApiErrorEnvelope.serializer(), bodyText)
        }.getOrNull()
        scope.trySend(
            ChatEvent.Failed(
                status = response?.code,
                code = env?.error?.code,
                message = env?.error?.message ?: throwable?.message ?: "Connection lost",
                retryAfterSeconds = response?.header("retry-after")?.toIntOrNull(),
            ),
        )
        scope.close()
    }
}
