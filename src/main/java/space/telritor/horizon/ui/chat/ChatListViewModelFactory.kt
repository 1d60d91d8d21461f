package space.telritor.horizon.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import space.telritor.horizon.AppContainer

/**
 * ViewModel factory. ChatListViewModel takes the container, so it can't be created via the
 * framework's default-constructor reflection — needs a factory.
 */
class ChatListViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ChatListViewModel(container) as T
    }
}
