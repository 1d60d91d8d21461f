/*
 * Renders the accounts section as column content: a label, an 8 dp gap, then one UserRow per user
 * in the overview. Each row gets a busy flag and a callback that asks the view model to toggle
 * that user's status.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.telritor.horizon.core.model.AdminOverview
import space.telritor.horizon.ui.components.SectionLabel

internal class AdminAccountsCard(
    private val overview: AdminOverview,
    private val model: AdminViewModel,
    private val state: State<AdminUiState>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SectionLabel("Accounts")
        Spacer(Modifier.height(8.dp))
        // state.value is read inside the loop, so a change to busy recomposes this section. While
        // any action runs (busy non-null), every row is passed busy = true.
        overview.users.forEach { u ->
            val busy = state.value.busy != null
            // Flips the account between "disabled" and "active".
            val onToggle = remember(model, u) { { model.setUserStatus(u.uid, if (u.status == "disabled") "active" else "disabled") } }
            // onToggle is remembered per (model, u), so it keeps the status of the u it was built
            // from. Any status other than "disabled" toggles to "disabled".
            UserRow(u, busy, onToggle)
        }
    }
}
