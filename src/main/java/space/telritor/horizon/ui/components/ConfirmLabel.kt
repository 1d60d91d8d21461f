package space.telritor.horizon.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Content of the confirm button in the confirm dialog. */
@Composable internal fun RowScope.ConfirmLabel(label: String) = Text(label)
