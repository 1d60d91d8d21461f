/*
 * Lets a ViewModelProvider build a ChatViewModel for one conversation. It passes on the container,
 * session and conversation id that the factory was constructed with.
 */
package space.telritor.horizon.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle

class ChatViewModelFactory(
    private val container: AppContainer,
    private val session: SessionBundle,
    private val conversationId: String,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because modelClass is never consulted.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel(container, session, conversationId) as T
}
