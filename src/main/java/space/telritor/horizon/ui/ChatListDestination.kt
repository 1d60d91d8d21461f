/*
 * Shows the chat list with the current config and turns a chosen chat id into navigation to a
 * "chat/" route carrying that id, which ChatDestination reads back as its "id" argument.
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
import space.telritor.horizon.ui.chat.ChatListScreen

class ChatListDestination(
    private val container: AppContainer,
    private val session: SessionBundle,
    private val nav: NavHostController,
    private val configState: State<ConfigResponse?>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val config = configState.value
        // For example, an id of "42" navigates to "chat/42"; remembering per nav keeps the
        // callback passed down identical between recompositions.
        val onOpenChat = remember(nav) {
            { id: String -> nav.navigate("chat/$id") }
        }
        ChatListScreen(container, session, config, onOpenChat)
    }
}
