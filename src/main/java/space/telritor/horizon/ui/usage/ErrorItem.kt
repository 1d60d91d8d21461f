/*
 * Adds an error banner to the list only while an error message is set.
 */
package space.telritor.horizon.ui.usage

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import space.telritor.horizon.ui.components.ErrorBanner

internal fun LazyListScope.ErrorItem(vm: UsageViewModel, days: State<Int>, error: State<String?>) {
    if (error.value != null) {
        // Retry reloads the current range.
        item { ErrorBanner(error.value!!, onRetry = { vm.load(days.value) }) }
    }
}
