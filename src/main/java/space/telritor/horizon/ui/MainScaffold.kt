/*
 * Builds the signed-in shell: a Material Scaffold whose bottom bar sits over a NavHost of
 * destination objects. One NavController and one AppViewModel are created here and shared. The
 * view model's config State goes to the chat and More destinations, its error feeds a banner above
 * the screens, and More also gets the view model itself. A refresh runs when the shell first
 * composes and again from the banner's Retry.
 */
package space.telritor.horizon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.ui.components.ErrorBanner
import space.telritor.horizon.ui.theme.bg
import space.telritor.horizon.ui.theme.panel

/** A bottom-bar tab: its route, label and icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * Each route here has a matching composable in MainScaffold's NavHost; "chat/{id}" and "admin" are
 * registered there but are not in this list.
 */
val tabs = listOf(
    Tab("chats", "Chats", Icons.Outlined.ChatBubbleOutline),
    Tab("usage", "Usage", Icons.Outlined.BarChart),
    Tab("keys", "Keys", Icons.Outlined.Key),
    Tab("more", "More", Icons.Outlined.MoreHoriz),
)

/**
 * The icon has no content description, so the item's accessible name comes from its label text.
 */
@Composable
fun NavItemIcon(item: Tab) = Icon(item.icon, contentDescription = null)

@Composable
fun NavItemLabel(item: Tab) = Text(item.label)

/** The signed-in shell: the bottom bar over the tab screens and the screens they open. */
@Composable
fun MainScaffold(container: AppContainer, session: SessionBundle) {
    val nav = rememberNavController()
    /**
     * The factory lambda runs only when the current ViewModelStoreOwner holds no AppViewModel yet,
     * so recomposition reuses the same instance.
     */
    val appVm: AppViewModel = viewModel { AppViewModel(container) }
    /**
     * Kept as a State rather than unwrapped with by, so the destinations receive the State object
     * and read its current value themselves.
     */
    val configState = appVm.config.collectAsStateWithLifecycle()
    val error by appVm.error.collectAsStateWithLifecycle()
    /**
     * Null until the back stack holds an entry, so the route passed to the bar can be null.
     */
    val entry by nav.currentBackStackEntryAsState()

    /**
     * The Unit key runs the refresh once when the shell enters composition, not on every
     * recomposition.
     */
    LaunchedEffect(Unit) { appVm.refresh() }

    Scaffold(
        containerColor = bg,
        bottomBar = {
            NavigationBar(containerColor = panel) {
                with(NavBarItems(entry?.destination?.route, nav)) { invoke() }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The banner appears only while error is non-null and sits above whichever screen is
            // showing.
            error?.let { ErrorBanner(it, onRetry = appVm::refresh) }
            // "chats" is also the first route in tabs, so the shell opens on that tab.
            NavHost(nav, startDestination = "chats") {
                // Each composable builds a fresh destination object and invokes it with the back
                // stack entry; for "chat/{id}" that entry carries the id path argument.
                composable("chats") { with(ChatListDestination(container, session, nav, configState)) { invoke(it) } }
                composable("chat/{id}") { with(ChatDestination(container, session, nav, configState)) { invoke(it) } }
                composable("usage") { with(UsageDestination(container, session)) { invoke(it) } }
                composable("keys") { with(KeysDestination(container, session)) { invoke(it) } }
                // More receives the same appVm as the shell, so it acts on the view model that
                // feeds the banner and config.
                composable("more") { with(MoreDestination(container, session, nav, appVm, configState)) { invoke(it) } }
                composable("admin") { with(AdminDestination(container, session, nav)) { invoke(it) } }
            }
        }
    }
}
