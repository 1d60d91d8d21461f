/*
 * Renders one chat screen for the "id" argument of the back stack entry. It reads the latest
 * config from shared Compose state on each composition and supplies a back action that pops the
 * stack.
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
import space.telritor.horizon.ui.chat.ChatScreen

class ChatDestination(
    private val container: AppContainer,
    private val session: SessionBundle,
    private val nav: NavHostController,
    private val configState: State<ConfigResponse?>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // With no "id" argument, nothing is drawn for this entry.
        val id = entry.arguments?.getString("id") ?: return
        // Reading value here subscribes this composable, so a config change recomposes it; a null
        // config is passed on as is.
        val config = configState.value
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        ChatScreen(container, session, config, id, onBack)
    }
}
