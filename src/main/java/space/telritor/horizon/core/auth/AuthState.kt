/*
 * Authentication states: loading, signed out with an optional message, or signed in holding a
 * session.
 */
package space.telritor.horizon.core.auth

sealed interface AuthState {
    data object Loading : AuthState
    data class SignedOut(val message: String? = null) : AuthState
    data class SignedIn(val session: SessionBundle) : AuthState
}
