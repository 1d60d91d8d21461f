/*
 * Places the accounts card inside a HorizonCard as a lazy-list item, passing overview, model and
 * state through unchanged.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import space.telritor.horizon.core.model.AdminOverview
import space.telritor.horizon.ui.components.HorizonCard

internal class AdminAccountsItem(
    private val overview: AdminOverview,
    private val model: AdminViewModel,
    private val state: State<AdminUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HorizonCard {
            // this@HorizonCard gives the ColumnScope receiver that AdminAccountsCard's invoke
            // extension needs, so HorizonCard's content lambda must offer one.
            with(AdminAccountsCard(overview, model, state)) { this@HorizonCard.invoke() }
        }
    }
}
