/*
 * Draws the bottom bar entries, one per tab, marking as selected the one whose route equals the
 * current route. Tapping another tab navigates to it, keeping chats as the single root and saving
 * and restoring each tab's state. Tapping the selected tab does nothing.
 */
package space.telritor.horizon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint

/**
 * Renders one [NavigationBarItem] per [Tab] in [tabs] inside a navigation bar row.
 */
class NavBarItems(private val route: String?, private val nav: NavHostController) {
    @Composable
    operator fun RowScope.invoke() {
        tabs.forEach { item ->
            NavigationBarItem(
                selected = route == item.route,
                onClick = remember(route, item, nav) {
                    {
                        if (route != item.route) {
                            // Popping to chats with saveState, together with restoreState, means
                            // leaving a tab and coming back returns its saved back stack instead
                            // of a new one.
                            nav.navigate(item.route) {
                                // Pop back to chats, saving the state of the popped destinations.
                                popUpTo("chats") { saveState = true }
                                // Stops a repeated navigation to the same route from stacking a
                                // second copy on top.
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                },
                icon = { NavItemIcon(item) },
                label = { NavItemLabel(item) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = brand,
                    selectedTextColor = brand,
                    indicatorColor = brand.copy(alpha = 0.12f),
                    unselectedIconColor = faint,
                    unselectedTextColor = faint,
                ),
            )
        }
    }
}
