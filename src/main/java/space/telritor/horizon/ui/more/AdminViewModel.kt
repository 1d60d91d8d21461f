/*
 * Keeps the admin screen's state in one StateFlow and updates it from coroutine calls to the
 * container's API, each sent with the session token. Loading starts on construction. Every other
 * action marks itself busy under a tag and clears the error, then on success merges the server's
 * reply into the cached overview and sets a notice. Any failure goes to one shared handler. Calls
 * may overlap, and each result is applied to whatever state is current when it arrives.
 */
package space.telritor.horizon.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.AdminConfigPatch
import space.telritor.horizon.core.net.ApiException

class AdminViewModel(
    private val container: AppContainer,
    private val session: SessionBundle,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminUiState())
    val state: StateFlow<AdminUiState> = _state.asStateFlow()

    /**
     * These are getters, so the API and token are read from their owners on every call rather than
     * captured once.
     */
    private val api get() = container.api
    private val token get() = session.sessionToken

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // Success replaces the whole state, which also drops any leftover busy tag, notice or
            // error.
            runCatching { api.adminOverview(token) }
                .onSuccess { _state.value = AdminUiState(overview = it, loading = false) }
                .onFailure(::handle)
        }
    }

    fun setKillSwitch(enabled: Boolean) = patch(AdminConfigPatch(killSwitch = enabled), "kill")

    fun setSignupOpen(enabled: Boolean) = patch(AdminConfigPatch(signupOpen = enabled), "signup")

    fun saveInvites(invites: String) = patch(AdminConfigPatch(invites = invites), "invites")

    fun probe() {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = "probe", error = null)
            // With 5 results of which 3 are ok, the notice reads "Probed 5 providers, 3 up."; if
            // no overview has loaded yet, only busy and notice change.
            runCatching { api.adminProbe(token) }
                .onSuccess { r ->
                    val ov = _state.value.overview?.copy(providers = r.providers)
                    _state.value = _state.value.copy(
                        overview = ov,
                        busy = null,
                        notice = "Probed ${r.results.size} providers, ${r.results.count { res -> res.ok }} up.",
                    )
                }
                .onFailure(::handle)
        }
    }

    fun setUserStatus(uid: String, status: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = "user:$uid", error = null)
            runCatching { api.adminSetUserStatus(token, uid, status) }
                .onSuccess { r ->
                    val ov = _state.value.overview
                    // Only the row with the matching uid changes, taking the server's user if one
                    // is returned or else a local copy with the new status.
                    val updated = ov?.copy(
                        users = ov.users.map { if (it.uid == uid) (r.user ?: it.copy(status = status)) else it },
                    )
                    _state.value = _state.value.copy(
                        overview = updated,
                        busy = null,
                        notice = if (status == "disabled") "Account disabled." else "Account re-enabled.",
                    )
                }
                .onFailure(::handle)
        }
    }

    // --- internals ---

    private fun patch(patch: AdminConfigPatch, busyTag: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = busyTag, error = null)
            runCatching { api.adminPatchConfig(token, patch) }
                .onSuccess { saved ->
                    _state.value = _state.value.copy(
                        overview = _state.value.overview?.copy(config = saved),
                        busy = null,
                        notice = "Control plane updated.",
                    )
                }
                .onFailure(::handle)
        }
    }

    /**
     * Clears both loading and busy so whichever action failed stops showing progress; a null
     * message falls back to generic text.
     */
    private fun handle(t: Throwable) {
        if (t is ApiException && t.isUnauthorized) container.auth.expire()
        _state.value = _state.value.copy(loading = false, busy = null, error = t.message ?: "Something went wrong")
    }
}
