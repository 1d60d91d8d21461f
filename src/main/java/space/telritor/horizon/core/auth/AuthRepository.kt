/*
 * Holds one observable auth state that starts at Loading and moves between SignedIn and SignedOut
 * as sessions are restored, created, changed or dropped. A changed session is saved to the token
 * store before the new state is published. The API client's gateway URL is updated whenever the
 * stored gateway may change. Sign-in and pairing first copy the platform URL from settings into
 * the API client, so requests go to the configured server. Failures in those flows come back as
 * Result failures holding an ApiException or an IllegalStateException with a user-facing message.
 */
package space.telritor.horizon.core.auth

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import space.telritor.horizon.core.model.PairPollResponse
import space.telritor.horizon.core.model.PairStartResponse
import space.telritor.horizon.core.model.SessionResponse
import space.telritor.horizon.core.model.UserDto
import space.telritor.horizon.core.net.ApiException
import space.telritor.horizon.core.net.HorizonApi
import space.telritor.horizon.core.net.deviceUrl
import space.telritor.horizon.core.settings.DeviceInfo
import space.telritor.horizon.core.settings.SettingsStore

/**
 * Owns the authentication lifecycle: restore on launch, email sign-in,
 * pairing approval, sign-out, and session expiry.
 */
class AuthRepository(
    private val api: HorizonApi,
    private val tokenStore: TokenStore,
    private val settings: SettingsStore,
) {
    /**
     * Only restore() moves the state out of Loading on launch, so observers can tell "not restored
     * yet" apart from signed out.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    suspend fun restore() {
        val bundle = tokenStore.load()
        if (bundle == null) {
            _state.value = AuthState.SignedOut()
            return
        }
        // Compares epoch milliseconds, so a bundle whose expiresAt equals the current time counts
        // as expired and is cleared.
        if (bundle.expiresAt <= System.currentTimeMillis()) {
            tokenStore.clear()
            _state.value = AuthState.SignedOut("Your session expired. Sign in again.")
            return
        }

        api.platformUrl = settings.platformUrl.first()
        // Passes the stored gateway URL through deviceUrl and saves the bundle back only if that
        // changes it, so an unchanged bundle causes no write.
        val migrated = bundle.copy(gatewayUrl = deviceUrl(bundle.gatewayUrl))
        if (migrated != bundle) tokenStore.save(migrated)
        api.gatewayUrl = migrated.gatewayUrl
        _state.value = AuthState.SignedIn(migrated)
    }

    suspend fun signInWithEmail(email: String, name: String?): Result<Unit> = runCatching {
        syncBaseUrl()
        val device = DeviceInfo.describe(settings.deviceId())
        // The email is trimmed, and a name that is null, empty or only whitespace is sent as null.
        val response = api.devSignIn(email.trim(), name?.trim()?.takeIf { it.isNotBlank() }, device)
        persist(response)
    }.recoverCatching { throw it.asMessage() }

    suspend fun startPairing(): Result<PairStartResponse> = runCatching {
        syncBaseUrl()
        val device = DeviceInfo.describe(settings.deviceId())
        api.startPairing(device)
    }.recoverCatching { throw it.asMessage() }

    /** Polls until the code is approved, then persists the session. */
    suspend fun awaitPairing(code: String, pollToken: String): Result<Unit> = runCatching {
        // With 150 polls and a 2 s delay before each one, the wait lasts about 300 seconds plus
        // request time before timing out.
        val maxPolls = 150 // ~5 minutes at 2 s
        repeat(maxPolls) {
            delay(2_000)
            val poll = try {
                api.pollPairing(code, pollToken)
            } catch (e: ApiException) {
                // A 404 from the poll endpoint is read as an expired code; any other API error
                // ends the wait unchanged.
                if (e.status == 404) error("The pairing code expired. Start again.") else throw e
            }
            // Any status other than "approved" leads to the next poll.
            if (poll.status == "approved") {
                persist(poll)
                return@runCatching
            }
        }
        error("Timed out waiting for approval. Start again.")
    }.recoverCatching { throw it.asMessage() }

    suspend fun signOut() {
        val current = session()
        if (current != null) {
            // A failed server logout is ignored, so the local session is still cleared and the
            // state still becomes signed out.
            runCatching { api.logout(current.sessionToken, current.deviceId) }
        }
        tokenStore.clear()
        _state.value = AuthState.SignedOut()
    }

    /** Clears the stored session and signs out with the given message. */
    fun expire(message: String = "Session expired. Sign in again.") {
        tokenStore.clear()
        _state.value = AuthState.SignedOut(message)
    }

    /**
     * Returns null whenever the state is Loading or SignedOut.
     */
    fun session(): SessionBundle? = (_state.value as? AuthState.SignedIn)?.session

    fun updateUser(user: UserDto) {
        val current = session() ?: return
        // An equal user skips both the write and a duplicate state emission.
        if (current.user == user) return
        val updated = current.copy(user = user)
        tokenStore.save(updated)
        _state.value = AuthState.SignedIn(updated)
    }

    fun updateGateway(url: String) {
        val current = session() ?: return
        // Blank URLs are ignored, and the equality check uses the URL as given, before deviceUrl
        // is applied.
        if (url.isBlank() || current.gatewayUrl == url) return
        val updated = current.copy(gatewayUrl = deviceUrl(url))
        tokenStore.save(updated)
        api.gatewayUrl = updated.gatewayUrl
        _state.value = AuthState.SignedIn(updated)
    }

    private suspend fun syncBaseUrl() {
        api.platformUrl = settings.platformUrl.first()
    }

    private fun persist(response: SessionResponse) {
        val bundle = SessionBundle(
            sessionToken = response.sessionToken,
            expiresAt = response.expiresAt,
            deviceKey = response.deviceKey,
            deviceKeyExpiresAt = response.deviceKeyExpiresAt,
            deviceId = response.device.id,
            deviceName = response.device.name.ifBlank { "Android device" },
            user = response.user,
            gatewayUrl = deviceUrl(response.gatewayUrl.ifBlank { api.gatewayUrl }),
        )
        tokenStore.save(bundle)
        api.gatewayUrl = deviceUrl(bundle.gatewayUrl)
        _state.value = AuthState.SignedIn(bundle)
    }

    private fun persist(response: PairPollResponse) {
        val sessionToken = response.sessionToken
        val user = response.user
        val device = response.device
        val deviceKey = response.deviceKey
        if (sessionToken == null || user == null || device == null || deviceKey == null) {
            // error throws IllegalStateException, which asMessage passes through, so this text
            // reaches the caller.
            error("The server approved the device but returned an incomplete session.")
        }
        val bundle = SessionBundle(
            sessionToken = sessionToken,
            expiresAt = response.expiresAt ?: (System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1_000),
            deviceKey = deviceKey,
            deviceKeyExpiresAt = response.deviceKeyExpiresAt
                ?: (System.currentTimeMillis() + 180L * 24 * 60 * 60 * 1_000),
            deviceId = device.id,
            deviceName = device.name.ifBlank { "Android device" },
            user = user,
            gatewayUrl = deviceUrl(response.gatewayUrl?.takeIf { it.isNotBlank() } ?: api.gatewayUrl),
        )
        tokenStore.save(bundle)
        api.gatewayUrl = deviceUrl(bundle.gatewayUrl)
        _state.value = AuthState.SignedIn(bundle)
    }

    /**
     * ApiException and IllegalStateException keep their own messages, while any other throwable is
     * wrapped and falls back to a generic text when it has no message.
     */
    private fun Throwable.asMessage(): Throwable = when (this) {
        is ApiException -> this
        is IllegalStateException -> this
        else -> IllegalStateException(message ?: "Something went wrong. Try again.")
    }
}
