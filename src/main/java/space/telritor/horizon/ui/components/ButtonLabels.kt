/*
 * Holds fixed button labels as composable RowScope lambdas that can be passed straight in as a
 * button's content; retry is red, cancel and close are muted, and copy-and-close keeps the default
 * color.
 */
package space.telritor.horizon.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.red

internal object ButtonLabels {
  val retry: @Composable RowScope.() -> Unit = {
    Text("Retry", color = red)
  }

  val cancel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = muted)
  }

  val close: @Composable RowScope.() -> Unit = {
    Text("Close", color = muted)
  }

  val copyAndClose: @Composable RowScope.() -> Unit = {
    Text("Copy and close")
  }
}
