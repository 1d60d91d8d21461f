package space.telritor.horizon.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the runtime card's save button; swaps the text while a save
 * is in flight.
 */
@Composable
internal fun RowScope.SaveButtonLabel(busy: Boolean) {
    // Only the text follows busy; this label does not block clicks.
    Text(if (busy) "Saving…" else "Save invites")
}
