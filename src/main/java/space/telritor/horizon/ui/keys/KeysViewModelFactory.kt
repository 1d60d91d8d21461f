package space.telritor.horizon.ui.keys

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle

/**
 * ViewModel factory. KeysViewModel takes ctor args, so it can't be created via the framework's
 * default-constructor reflection — needs a factory.
 */
class KeysViewModelFactory(
    private val container: AppContainer,
    private val session: SessionBundle,
) : ViewModelProvider.Factory {
    /**
     * Every call builds a fresh KeysViewModel from the same container and session, whatever
     * modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return KeysViewModel(container, session) as T
    }
}
