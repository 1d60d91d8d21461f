/*
 * Binds the admin route to AdminScreen, passing the shared container and session through unchanged
 * and giving the screen a back action that pops the navigation stack.
 */
package space.telritor.horizon.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.ui.more.AdminScreen

class AdminDestination(
    private val container: AppContainer,
    private val session: SessionBundle,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on nav, so the same lambda instance is reused across recompositions while the
        // controller stays the same.
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        AdminScreen(container, session, onBack)
    }
}
