package space.telritor.horizon.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.conv.ConversationRepository
import space.telritor.horizon.core.model.ChatMessage
import space.telritor.horizon.core.model.ChatRequest
import space.telritor.horizon.core.model.Conversation
import space.telritor.horizon.core.net.ApiException
import space.telritor.horizon.core.net.ChatEvent
import space.telritor.horizon.core.net.streamChat

/** Streams one conversation and persists every change locally. */
class ChatViewModel(
    private val container: AppContainer,
    private val session: SessionBundle,
    private val conversationId: String,
) : ViewModel() {
    private val _conversation = MutableStateFlow<Conversation?>(null)
    val conversation: StateFlow<Conversation?> = _conversation.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _streaming = MutableStateFlow(false)
    val streaming: StateFlow<Boolean> = _streaming.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _retryAfter = MutableStateFlow<Int?>(null)
    val retryAfter: StateFlow<Int?> = _retryAfter.asStateFlow()

    private val _model = MutableStateFlow("horizon/auto")
    val model: StateFlow<String> = _model.asStateFlow()

    private var streamJob: Job? = null

    init {
        viewModelScope.launch {
            val loaded = container.conversations.get(conversationId)
            _conversation.value = loaded
            // An existing conversation keeps the model it was started with.
            _model.value =
                loaded?.model ?: runCatching { container.settings.defaultModel.first() }.getOrDefault("horizon/auto")
            _loading.value = false
        }
    }

    fun setModel(value: String) {
        _model.value = value
        // Before loading finishes, only the selected model changes, and init then overwrites it
        // with the loaded or default model.
        val current = _conversation.value ?: return
        _conversation.value = current.copy(model = value)
        // Saves whatever is current when the coroutine runs, so a later change is not lost.
        viewModelScope.launch { container.conversations.save(_conversation.value ?: current) }
    }

    fun send(text: String, addUser: Boolean = true) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // Only one stream runs at a time; sends during a stream are dropped.
        if (_streaming.value) return
        // Nothing is sent before the conversation has loaded.
        var current = _conversation.value ?: return
        if (addUser) {
            val user = ConversationRepository.userMessage(trimmed)
            val isFirstTurn = current.messages.none { it.role == "user" }
            current = current.copy(
                title = if (isFirstTurn) trimmed.replace('\n', ' ').take(48) else current.title,
                model = _model.value,
                updatedAt = System.currentTimeMillis(),
                messages = current.messages + user,
            )
        }
        // A placeholder is appended even when addUser is false, so a retry still gets a fresh
        // reply slot.
        val assistant = ConversationRepository.assistantPlaceholder(_model.value)
        current = current.copy(
            model = _model.value,
            updatedAt = System.currentTimeMillis(),
            messages = current.messages + assistant,
        )
        _conversation.value = current
        _error.value = null
        _retryAfter.value = null
        _streaming.value = true
        viewModelScope.launch { container.conversations.save(current) }

        // API history excludes the placeholder, blank turns and failed turns.
        val history = current.messages
            .filter { it.id != assistant.id }
            .filter { it.content.isNotBlank() && it.status != "failed" }
            .map { ChatMessage(role = it.role, content = it.content) }

        streamJob = viewModelScope.launch {
            val buffer = StringBuilder()
            var inputTokens = 0
            var outputTokens = 0
            var costMicro = 0L
            var provider: String? = null
            var nativeModel: String? = null
            // Throttle UI updates and writes during fast streams; finish always saves.
            var lastSave = 0L
            var lastUiFlush = 0L

            // Coalesces deltas: the UI copy updates at most once per 45 ms unless forced. For
            // example, deltas every 10 ms produce roughly one update per 45 ms. Disk writes are
            // limited to one per 1.5 s.
            fun flush(force: Boolean) {
                val now = System.currentTimeMillis()
                if (!force && now - lastUiFlush < 45) return
                lastUiFlush = now
                // Rebuilds from the live conversation rather than the snapshot taken in send, so
                // changes made meanwhile, such as setModel, are kept.
                val live = _conversation.value ?: return
                val updated = live.copy(
                    updatedAt = now,
                    messages = live.messages.map { message ->
                        if (message.id == assistant.id) message.copy(content = buffer.toString()) else message
                    },
                )
                _conversation.value = updated
                // lastSave starts at 0, so the first flush of a stream always writes.
                if (now - lastSave > 1_500) {
                    lastSave = now
                    viewModelScope.launch { container.conversations.save(_conversation.value ?: live) }
                }
            }

            // A blank reply gets a status-specific message. A "done" stream with no text stays
            // empty.
            fun finish(status: String) {
                flush(true)
                // For "failed", this uses the error set just before finish, or a generic text when
                // none was set, as on 401.
                val content = buffer.toString().ifBlank {
                    when (status) {
                        "failed" ->
                            _error.value ?: "The request failed before any tokens arrived."
                        "interrupted" -> "Stopped before any tokens arrived."
                        else -> ""
                    }
                }
                val live = _conversation.value ?: return
                val now = System.currentTimeMillis()
                val updated = live.copy(
                    updatedAt = now,
                    messages = live.messages.map { message ->
                        if (message.id == assistant.id) {
                            message.copy(
                                content = content,
                                status = status,
                                tokensIn = inputTokens,
                                tokensOut = outputTokens,
                                costMicro = costMicro,
                                provider = provider,
                                model = nativeModel ?: _model.value,
                            )
                        } else {
                            message
                        }
                    },
                )
                _conversation.value = updated
                _streaming.value = false
                // NonCancellable, so the save still runs after leaving the screen has cancelled
                // viewModelScope.
                viewModelScope.launch(NonCancellable) { container.conversations.save(updated) }
            }

            try {
                container.api.streamChat(
                    gateway = session.gatewayUrl,
                    deviceKey = session.deviceKey,
                    request = ChatRequest(model = _model.value, messages = history),
                ).collect { event ->
                    when (event) {
                        is ChatEvent.Connected -> {
                            provider = event.provider
                            nativeModel = event.model
                            // Cost is only replaced when the event carries one; otherwise it stays
                            // 0.
                            event.costMicro?.let { costMicro = it }
                        }
                        is ChatEvent.Delta -> {
                            buffer.append(event.text)
                            flush(false)
                        }
                        is ChatEvent.Usage -> {
                            inputTokens = event.input
                            outputTokens = event.output
                        }
                        ChatEvent.Done -> finish("done")
                        is ChatEvent.Failed -> {
                            // A 401 expires the session without setting an error, so the generic
                            // failure text is stored instead.
                            if (event.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                container.auth.expire()
                            } else {
                                _error.value = if (event.retryAfterSeconds != null) {
                                    "${event.message} (retry in ${event.retryAfterSeconds}s)"
                                } else {
                                    event.message
                                }
                                _retryAfter.value = event.retryAfterSeconds
                            }
                            finish("failed")
                        }
                    }
                }
                // Stream ended without a terminal marker.
                if (_streaming.value) finish("done")
            } catch (cancellation: CancellationException) {
                // Marks the reply interrupted, then rethrows so the coroutine still completes as
                // cancelled.
                finish("interrupted")
                throw cancellation
            } catch (error: ApiException) {
                if (error.isUnauthorized) container.auth.expire()
                _error.value = error.message
                finish("failed")
            } catch (error: Throwable) {
                // Errors without a message are reported as a lost connection.
                _error.value = error.message ?: "Connection lost"
                finish("failed")
            }
        }
    }

    fun stop() {
        // Cancelling routes the stream into finish("interrupted") through the cancellation
        // handler.
        streamJob?.cancel()
        streamJob = null
    }

    /** Restart from the last user message. */
    fun retry() {
        val current = _conversation.value ?: return
        val lastUser = current.messages.lastOrNull { it.role == "user" } ?: return
        // When any assistant message exists, the final message is dropped before resending.
        val hasAssistant = current.messages.lastOrNull { it.role == "assistant" } != null
        if (hasAssistant) {
            _conversation.value = current.copy(messages = current.messages.dropLast(1))
        }
        _error.value = null
        // Resends the last user text without appending it again.
        send(lastUser.content, addUser = false)
    }

    fun clearError() {
        _error.value = null
        _retryAfter.value = null
    }

    override fun onCleared() {
        streamJob?.cancel()
        super.onCleared()
    }
}
