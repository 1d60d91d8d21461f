/*
 * Shows the More screen with the current config and two actions: opening the "admin" route on the
 * navigation stack, and logging out through the app view model rather than through navigation.
 */
package space.telritor.horizon.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.ConfigResponse
import space.telritor.horizon.ui.more.MoreScreen

class MoreDestination(
    private val container: AppContainer,
    private val session: SessionBundle,
    private val nav: NavHostController,
    private val appVm: AppViewModel,
    private val configState: State<ConfigResponse?>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val config = configState.value
        val onAdmin = remember(nav) {
            { nav.navigate("admin") }
        }
        // Bound reference to appVm's logout, remembered per view model so the callback keeps its
        // identity across recompositions.
        val onLogout = remember(appVm) { appVm::logout }
        MoreScreen(container, session, config, onAdmin, onLogout)
    }
}
