/*
 * Adds one lazy-list entry to an admin screen: a card with a label followed by rows taken from the
 * overview's audit list. Each row stacks the action in monospace above a shortened actor, with the
 * formatted timestamp on the right.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import space.telritor.horizon.core.model.AdminOverview
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.SectionLabel
import space.telritor.horizon.ui.components.timeAgo
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.text

internal fun LazyListScope.AdminAuditItem(overview: AdminOverview) {
    // The whole card is a single item, so its rows are composed together rather than one lazy item
    // at a time.
    item {
        HorizonCard {
            SectionLabel("Recent audit")
            Spacer(Modifier.height(8.dp))
            // Shows at most the first 20 entries in list order; an empty list leaves only the
            // label.
            for (row in overview.audit.take(20)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                ) {
                    // The weight gives this column the width left over, so the timestamp keeps its
                    // own width at the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            row.action,
                            style = MaterialTheme.typography.bodyMedium,
                            color = text,
                            fontFamily = FontFamily.Monospace,
                        )
                        // The actor is cut to 28 characters, then ellipsized if it still overflows
                        // one line.
                        Text(
                            row.actor.take(28),
                            style = MaterialTheme.typography.labelSmall,
                            color = faint,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        timeAgo(row.ts),
                        style = MaterialTheme.typography.labelSmall,
                        color = faint,
                    )
                }
            }
        }
    }
}
