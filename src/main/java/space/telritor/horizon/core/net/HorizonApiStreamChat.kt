package space.telritor.horizon.core.net

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import space.telritor.horizon.core.model.ChatRequest

/**
 * POST /v1/chat/completions — opens a streaming chat turn and emits parsed
 * [ChatEvent]s as the SSE response arrives.
 *
 * Cancelable: cancel the returned `Flow`'s collector to terminate the SSE
 * connection (the underlying EventSource is cancelled when the channel
 * closes — see `awaitClose { eventSource.cancel() }`).
 *
 * Errors:
 *  - HTTP non-2xx → emits [ChatEvent.Failed] with status + code + message
 *    from the server envelope, then closes the channel.
 *  - Connection-level failure → emits [ChatEvent.Failed] with status = null.
 */
fun HorizonApi.streamChat(
    gateway: String,
    deviceKey: String,
    request: ChatRequest,
): Flow<ChatEvent> = callbackFlow {
    val httpRequest = Request.Builder()
        .url(deviceUrl(gateway).trimEnd('/') + "/v1/chat/completions")
        .header("Authorization", "Bearer $deviceKey")
        .header("Accept", "text/event-stream")
        .header("X-Horizon-Client", "android/1.0.0")
        .post(json.encodeToString(ChatRequest.serializer(), request).toRequestBody(mediaType))
        .build()
    // Here `this` is the ProducerScope, and `this@streamChat` is the HorizonApi whose json decodes
    // chunks.
    val listener = StreamChatListener(this, this@streamChat)
    val eventSource = sseFactory.newEventSource(httpRequest, listener)
    // The flow stays open until the listener closes the channel or the collector cancels. Either
    // way the EventSource is cancelled.
    awaitClose { eventSource.cancel() }
}
