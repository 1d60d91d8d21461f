/*
 * Builds AdminViewModel with the app container and session, since its constructor takes arguments
 * the default factory cannot supply.
 */
package space.telritor.horizon.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle

class AdminViewModelFactory(
    private val container: AppContainer,
    private val session: SessionBundle,
) : ViewModelProvider.Factory {
    /**
     * Returns an AdminViewModel whatever class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AdminViewModel(container, session) as T
}
