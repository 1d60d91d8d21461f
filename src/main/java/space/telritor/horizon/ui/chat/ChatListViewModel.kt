/*
 * Holds the stored conversation list for a screen and exposes it as read-only state flows.
 * Construction calls refresh at once. create and delete each change the store first and then
 * reload the whole list from it. All work runs in viewModelScope coroutines.
 */
package space.telritor.horizon.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.model.ConversationSummary

class ChatListViewModel(
    private val container: AppContainer,
) : ViewModel() {
    private val _items = MutableStateFlow<List<ConversationSummary>>(emptyList())
    val items: StateFlow<List<ConversationSummary>> = _items.asStateFlow()

    /**
     * Starts as true, so the screen shows loading before the first refresh has read the store.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            _items.value = container.conversations.list()
            _loading.value = false
        }
    }

    fun create(model: String, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            val convo = container.conversations.newConversation(model)
            container.conversations.save(convo)
            _items.value = container.conversations.list()
            // onCreated runs only after the save and the reload, so the id it receives is already
            // in items.
            onCreated(convo.id)
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            container.conversations.delete(id)
            _items.value = container.conversations.list()
        }
    }
}
