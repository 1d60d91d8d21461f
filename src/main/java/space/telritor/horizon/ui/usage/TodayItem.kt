/*
 * Adds a single lazy-list item that renders TodayCard for the usage response.
 */
package space.telritor.horizon.ui.usage

import androidx.compose.foundation.lazy.LazyListScope
import space.telritor.horizon.core.model.UsageResponse

internal fun LazyListScope.TodayItem(usage: UsageResponse) {
    item { TodayCard(usage) }
}
