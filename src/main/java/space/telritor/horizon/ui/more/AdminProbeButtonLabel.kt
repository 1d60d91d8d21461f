/*
 * Supplies the text for the probe button, drawn in the Brand colour.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import space.telritor.horizon.ui.theme.Brand

internal class AdminProbeButtonLabel(private val state: State<AdminUiState>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (state.value.busy == "probe") "Probing…" else "Probe",
            color = Brand,
        )
    }
}
