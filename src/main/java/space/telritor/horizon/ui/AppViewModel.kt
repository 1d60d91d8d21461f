/*
 * Backs the signed-in shell with three read-only flows (config, loading and error) filled by
 * refresh() from the container's API using the stored session token. A successful refresh stores
 * the config and syncs the gateway URL and user into auth. Any failure goes through handle(),
 * which either expires the session or publishes a message.
 */
package space.telritor.horizon.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.model.ConfigResponse
import space.telritor.horizon.core.net.ApiException

/**
 * Shared state for the signed-in shell: the portal-provided config plus loading and
 * error state.
 */
class AppViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Stays null until the first successful refresh.
     */
    private val _config = MutableStateFlow<ConfigResponse?>(null)
    val config: StateFlow<ConfigResponse?> = _config.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun refresh() {
        // Without a session no request is made and loading is left unchanged.
        val session = container.auth.session() ?: return
        viewModelScope.launch {
            _loading.value = true
            runCatching {
                val cfg = container.api.config(session.sessionToken)
                // A failing user fetch is tolerated: me becomes null while the config still
                // applies, so only a config failure reaches onFailure.
                val me = runCatching { container.api.me(session.sessionToken) }.getOrNull()
                cfg to me
            }.onSuccess { (cfg, me) ->
                _config.value = cfg
                // Keep the stored gateway URL in sync with the config's value.
                if (cfg.gatewayUrl.isNotBlank()) container.auth.updateGateway(cfg.gatewayUrl)
                if (me != null) container.auth.updateUser(me.user)
                _error.value = null
            }.onFailure { handle(it) }
            // Runs after either branch, so loading drops back to false.
            _loading.value = false
        }
    }

    fun logout() {
        viewModelScope.launch { container.auth.signOut() }
    }

    /** Expires the session on unauthorized errors; otherwise exposes the error message. */
    fun handle(error: Throwable) {
        // An unauthorized error leaves the error flow untouched, because expiring the session
        // changes the auth state instead.
        if (error is ApiException && error.isUnauthorized) {
            container.auth.expire()
            return
        }
        // The fallback text covers throwables that carry no message.
        _error.value = error.message ?: "Something went wrong"
    }

    fun clearError() { _error.value = null }
}
