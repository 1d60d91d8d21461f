/*
 * Manages the state of a screen that lists API keys and devices and changes them through the
 * server API with the session token. Each action writes to the private flow before its request,
 * and on success calls load() to refetch both lists. The `busy` field holds "create" or the id of
 * the item being changed, and the `error` field holds a message. Every failure goes through
 * handle().
 */
package space.telritor.horizon.ui.keys

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.CreateKeyResponse
import space.telritor.horizon.core.net.ApiException

class KeysViewModel(
    private val container: AppContainer,
    private val session: SessionBundle
) : ViewModel() {
    /**
     * Only this class writes this flow; the UI reads the read-only view through state.
     */
    private val _state = MutableStateFlow(KeysUiState())
    val state: StateFlow<KeysUiState> = _state.asStateFlow()

    init { load() }

    /**
     * On success this builds a new KeysUiState rather than copying the old one, so busy, error and
     * any other unpassed field go back to their constructor defaults.
     */
    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                // Both lists are fetched at once in this scope, so if either request throws, the
                // other is cancelled and the exception goes to onFailure.
                coroutineScope {
                    val keys = async { container.api.keys(session.sessionToken).keys }
                    val devices = async { container.api.devices(session.sessionToken).devices }
                    keys.await() to devices.await()
                }
            }.onSuccess { (keys, devices) ->
                _state.value = KeysUiState(loading = false, keys = keys, devices = devices)
            }.onFailure { handle(it) }
        }
    }

    fun create(name: String, dailyTokens: Long?, onCreated: (CreateKeyResponse) -> Unit) {
        viewModelScope.launch {
            // "create" marks busy when there is no key id yet, which keeps it apart from the ids
            // that the other actions use.
            _state.value = _state.value.copy(busy = "create", error = null)
            runCatching { container.api.createKey(session.sessionToken, name, dailyTokens) }
                .onSuccess { response ->
                    _state.value = _state.value.copy(busy = null)
                    // Busy is cleared before the callback runs, so the UI is not busy while the
                    // returned key is shown; load() alone would leave it set until the refetch
                    // ends.
                    onCreated(response)
                    load()
                }.onFailure { handle(it) }
        }
    }

    /**
     * Unlike create and rotate, busy stays set until the refetch in load() replaces the state or
     * fails.
     */
    fun rename(kid: String, name: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = kid, error = null)
            runCatching { container.api.renameKey(session.sessionToken, kid, name) }
                .onSuccess { load() }
                .onFailure { handle(it) }
        }
    }

    fun revoke(kid: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = kid, error = null)
            runCatching { container.api.revokeKey(session.sessionToken, kid) }
                .onSuccess { load() }
                .onFailure { handle(it) }
        }
    }

    /**
     * Follows the same order as create: busy is cleared, the new key goes to the caller, then the
     * lists are refetched.
     */
    fun rotate(kid: String, onRotated: (CreateKeyResponse) -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = kid, error = null)
            runCatching { container.api.rotateKey(session.sessionToken, kid) }
                .onSuccess {
                    _state.value = _state.value.copy(busy = null)
                    onRotated(it)
                    load()
                }.onFailure { handle(it) }
        }
    }

    fun revokeDevice(deviceId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = deviceId, error = null)
            runCatching { container.api.revokeDevice(session.sessionToken, deviceId) }
                .onSuccess { load() }
                .onFailure { handle(it) }
        }
    }

    /**
     * An unauthorized ApiException also expires the auth session through the container. Every
     * failure clears loading and busy, and "Something went wrong" is used when the error has no
     * message.
     */
    private fun handle(error: Throwable) {
        if (error is ApiException && error.isUnauthorized) container.auth.expire()
        _state.value = _state.value.copy(loading = false, busy = null, error = error.message ?: "Something went wrong")
    }
}
