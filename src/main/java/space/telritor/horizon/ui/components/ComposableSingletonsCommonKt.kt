package space.telritor.horizon.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.red

/**
 * Each label is a single lambda instance held by this object, so every caller that passes it
 * reuses the same object.
 */
internal object ComposableSingletonsCommonKt {
  val lambda235509533: @Composable RowScope.() -> Unit = {
    Text("Retry", color = red)
  }

  val lambda2037193670: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = muted)
  }

  val lambdaMinus1764065565: @Composable RowScope.() -> Unit = {
    Text("Close", color = muted)
  }

  val lambda119419666: @Composable RowScope.() -> Unit = {
    Text("Copy and close")
  }
}
