/*
 * Adds the page header item with a Refresh button that reloads usage for the selected range.
 */
package space.telritor.horizon.ui.usage

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import space.telritor.horizon.ui.components.PageHeader

internal fun LazyListScope.UsageHeaderItem(vm: UsageViewModel, days: State<Int>) {
    item {
        PageHeader("Usage", "Today, the last week, and what each key spent.") {
            // days is read at click time, so the current range is reloaded.
            TextButton(onClick = { vm.load(days.value) }) {
                Text("Refresh")
            }
        }
    }
}
