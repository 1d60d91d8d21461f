/*
 * Renders the provider-pool section as column content. A header row holds the label and a Probe
 * button that calls model.probe(). Below it, a 6 dp gap and one ProviderRow per provider.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.telritor.horizon.core.model.AdminOverview
import space.telritor.horizon.ui.components.SectionLabel

internal class AdminProviderCard(
    private val overview: AdminOverview,
    private val model: AdminViewModel,
    private val state: State<AdminUiState>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Provider pool")
            // A weighted spacer fills the leftover row width, pushing the button to the right end.
            Spacer(Modifier.weight(1f))
            // The button is enabled only when busy is null, so a probe cannot start while any
            // action, including a probe, is running.
            TextButton(onClick = { model.probe() }, enabled = state.value.busy == null) {
                // The label reads the same state, so it shows "Probing…" while the button is
                // disabled for a probe.
                with(AdminProbeButtonLabel(state)) { this@TextButton.invoke() }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Provider rows get no model or busy state and trigger nothing.
        overview.providers.forEach { p ->
            ProviderRow(p)
        }
    }
}
