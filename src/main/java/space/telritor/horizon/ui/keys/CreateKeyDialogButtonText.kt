package space.telritor.horizon.ui.keys

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Button label content: shows progress text while busy is true, otherwise the normal create label.
 */
internal class CreateKeyDialogButtonText(
    private val busy: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$Button`: RowScope,
        content: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(content, "C299@11977L45:KeysScreen.kt#yjfvcr")
        // Bits 0x11 equal to 0x10 mean nothing changed, so while the composer is skipping, the
        // previous label is kept.
        if (`$changed` and 0x11 == 0x10 && content.skipping) {
            content.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    58038798,
                    `$changed`,
                    -1,
                    "space.telritor.horizon.ui.keys.CreateKeyDialog.<anonymous>.<anonymous> (KeysScreen.kt:299)",
                )
            }
            Text(if (busy) "Creating…" else "Create key")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
