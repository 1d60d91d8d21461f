/*
 * Binds the keys route to KeysScreen, handing it the container and session; the back stack entry
 * fits the destination signature but is not read.
 */
package space.telritor.horizon.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.ui.keys.KeysScreen

class KeysDestination(
    private val container: AppContainer,
    private val session: SessionBundle
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        KeysScreen(container, session)
    }
}
