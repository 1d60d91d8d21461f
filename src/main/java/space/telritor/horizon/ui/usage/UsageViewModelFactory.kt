/*
 * Passes the container and session into UsageViewModel, which has no no-argument constructor.
 * create ignores modelClass and always builds a UsageViewModel, so the cast holds only when that
 * class is requested.
 */
package space.telritor.horizon.ui.usage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle

// AppContainer + 세션을 인자로 받기 위한 수동 Factory.
class UsageViewModelFactory(
    private val container: AppContainer,
    private val session: SessionBundle,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = UsageViewModel(container, session) as T
}
