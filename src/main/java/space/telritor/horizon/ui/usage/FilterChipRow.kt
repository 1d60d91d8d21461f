/*
 * Adds one list item holding two filter chips that switch the usage range between 7 and 30 days. A
 * chip shows as selected when days equals its number, and tapping it calls vm.load with that
 * number. The row never writes days itself, so the highlighted chip follows whatever days holds.
 */
package space.telritor.horizon.ui.usage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.muted

internal fun LazyListScope.FilterChipRow(vm: UsageViewModel, days: State<Int>) {
    item {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(
                selected = days.value == 7,
                onClick = { vm.load(7) },
                label = { Text("Last 7 days") },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = muted,
                    selectedContainerColor = brand.copy(alpha = 0.18f),
                    selectedLabelColor = brand,
                ),
            )
            FilterChip(
                selected = days.value == 30,
                onClick = { vm.load(30) },
                label = { Text("Last 30 days") },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = muted,
                    selectedContainerColor = brand.copy(alpha = 0.18f),
                    selectedLabelColor = brand,
                ),
            )
        }
    }
}
