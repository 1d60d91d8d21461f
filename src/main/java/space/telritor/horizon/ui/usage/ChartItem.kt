/*
 * Adds a single lazy-list item that draws ChartCard from the usage response and days.
 */
package space.telritor.horizon.ui.usage

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import space.telritor.horizon.core.model.UsageResponse

internal fun LazyListScope.ChartItem(usage: UsageResponse, days: State<Int>) {
    item { ChartCard(usage, days.value) }
}
