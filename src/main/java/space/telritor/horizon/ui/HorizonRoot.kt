/*
 * Picks the top-level screen from the auth state, recomposing whenever it changes, with collection
 * paused outside the active lifecycle.
 */
package space.telritor.horizon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.AuthState

/** Routes between the auth flow and the signed-in shell. */
@Composable
fun HorizonRoot(container: AppContainer) {
    val auth by container.auth.state.collectAsStateWithLifecycle()

    // Binding s lets the smart casts expose message and session.
    when (val s = auth) {
        AuthState.Loading -> SplashScreen()
        is AuthState.SignedOut -> WelcomeScreen(container, s.message)
        is AuthState.SignedIn -> MainScaffold(container, s.session)
    }
}
