/*
 * Renders the usage screen as one scrolling list driven by a view model, rebuilding whenever its
 * data, loading, error or day-range flows change. The header, filter and error helpers are always
 * called first, before any branch. What follows depends on whether a UsageResponse has arrived:
 * range totals, a refresh row, a daily token chart, today's quota card and one card per key. The
 * card composables below only read the response passed to them and keep no state of their own;
 * reloading goes through the view model's load call with the selected day count.
 */
package space.telritor.horizon.ui.usage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.KeyDto
import space.telritor.horizon.core.model.UsageResponse
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.LoadingState
import space.telritor.horizon.ui.components.Pill
import space.telritor.horizon.ui.components.SectionLabel
import space.telritor.horizon.ui.components.StatTile
import space.telritor.horizon.ui.components.formatCompact
import space.telritor.horizon.ui.components.formatCost
import space.telritor.horizon.ui.components.formatNumber
import space.telritor.horizon.ui.components.percent
import space.telritor.horizon.ui.components.quotaFraction
import space.telritor.horizon.ui.components.shortDay
import space.telritor.horizon.ui.theme.amber
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.lineSoft
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.red
import space.telritor.horizon.ui.theme.text

@Composable
fun UsageScreen(container: AppContainer, session: SessionBundle) {
    // The factory receives the container and session, and viewModel keeps one instance across
    // recompositions, so the factory only matters the first time.
    val vm: UsageViewModel = viewModel(factory = UsageViewModelFactory(container, session))
    val data by vm.data.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // The error and day-range flows are kept as State objects so they can be passed to the item
    // helpers, while days is unwrapped by delegation for use in this function.
    val errorState = vm.error.collectAsStateWithLifecycle()
    val daysState = vm.days.collectAsStateWithLifecycle()
    val days by daysState

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        UsageHeaderItem(vm, daysState)
        FilterChipRow(vm, daysState)
        ErrorItem(vm, daysState, errorState)

        // Copying into a local val lets the null checks below smart-cast; a delegated property
        // like data cannot be smart-cast.
        val u = data
        // The loading card appears only when nothing has loaded yet; during a reload the previous
        // response stays on screen. If loading is false and data is still null, nothing is added
        // after the error item.
        if (loading && u == null) {
            item { LoadingCard() }
        } else if (u != null) {
            item { SummaryRow(u) }
            item {
                HorizonCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            SectionLabel("Range")
                            Text("$days days", color = text, style = MaterialTheme.typography.titleMedium)
                        }
                        // Refresh reloads with the day count currently selected, not with the
                        // range the shown response came from.
                        Button(onClick = { vm.load(days) }) { Text("Refresh") }
                    }
                }
            }
            ChartItem(u, daysState)
            TodayItem(u)
            item { SectionLabel("Per key") }
            if (u.keys.isEmpty()) {
                item {
                    HorizonCard {
                        Text(
                            "No keys yet. Create one to generate usage.",
                            color = muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // Keys must be unique, because LazyColumn rejects duplicate item keys. Keying by
                // kid lets each row's state follow its key when the list changes.
                items(u.keys, key = { it.kid }) { k -> KeyUsageRow(k) }
            }
        }
    }
}

@Composable
internal fun TodayCard(u: UsageResponse) {
    val tokens = u.today.tokens
    val lim = u.today.limit
    val fraction = quotaFraction(tokens, lim)
    // Colour steps are checked from the top down: with a fraction of 0.85, the first check fails
    // and the second matches, so the colour is amber. At 0.95 or above it is red, and below 0.8 it
    // is mint.
    val accent = when {
        fraction >= 0.95f -> red
        fraction >= 0.8f -> amber
        else -> mint
    }
    HorizonCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                SectionLabel("Today")
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        formatCompact(tokens),
                        color = text,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "/ ${formatCompact(lim)} tokens",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
            }
            Pill("${percent(tokens, lim)}%", accent, mono = true)
        }
        Spacer(Modifier.height(12.dp))
        // The outer box is the full-width track and the inner box fills the same fraction of it
        // that chose the accent colour, so bar length and colour always agree.
        Box(
            modifier = Modifier.fillMaxWidth().height(7.dp).background(lineSoft, RoundedCornerShape(4.dp)),
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(fraction).fillMaxHeight().background(
                    accent, RoundedCornerShape(4.dp),
                ),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row {
            Text(
                "${formatNumber(u.today.requests)} requests",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The weighted spacer takes up the free width, pushing the token and cost text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "${formatNumber(tokens)} tokens · ${formatCost(u.today.costMicro)}",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
internal fun ChartCard(u: UsageResponse, days: Int) {
    // The tallest day sets the chart scale. An empty list gives 0, which makes every bar flat.
    val maxV = u.days.maxOfOrNull { it.tokens } ?: 0L
    HorizonCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Daily tokens")
            Spacer(Modifier.weight(1f))
            Text("last $days days", color = faint, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(110.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(if (days > 14) 3.dp else 6.dp),
        ) {
            u.days.forEachIndexed { i, day ->
                val frac = if (maxV <= 0) 0f else (day.tokens.toFloat() / maxV.toFloat()).coerceIn(0f, 1f)
                val isLatest = i == u.days.lastIndex
                // The last entry in the list is drawn at full brand colour and earlier days at 45%
                // alpha, so the newest day stands out.
                val color = if (isLatest) brand else brand.copy(alpha = 0.45f)
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(
                            frac.coerceAtLeast(if (day.tokens > 0) 0.03f else 0f),
                        ).background(color, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Only the first and last dates are labelled, at opposite ends. With an empty list, both
        // are skipped.
        Row(verticalAlignment = Alignment.Top) {
            u.days.firstOrNull()?.let { Text(shortDay(it.day), color = faint, style = MaterialTheme.typography.labelSmall) }
            Spacer(Modifier.weight(1f))
            u.days.lastOrNull()?.let { Text(shortDay(it.day), color = faint, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

@Composable
private fun KeyUsageRow(k: KeyDto) {
    val usage = k.today
    HorizonCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Revoked keys are dimmed to the faint colour and also get a red revoked pill
                // below.
                Text(
                    k.name,
                    color = if (k.revoked) faint else text,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(3.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the exact kind "device" gets the mint device pill; every other kind,
                    // including unknown ones, is shown as an api pill.
                    Pill(
                        if (k.kind == "device") "device" else "api",
                        if (k.kind == "device") mint else brand,
                    )
                    if (k.revoked) Pill("revoked", red)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    formatCompact(usage?.tokens ?: 0L),
                    color = text,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "${formatNumber(usage?.requests ?: 0L)} req",
                    color = faint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun LoadingCard() {
    HorizonCard { LoadingState("Reading your usage…") }
}

/** The totals of the selected range. */
@Composable
private fun SummaryRow(u: UsageResponse) {
    // Equal weights split the row evenly. The tokens tile shows the input and output split as its
    // subline, and the requests tile shows the total cost.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StatTile(
            "Tokens",
            formatCompact(u.totals.tokens),
            "${formatNumber(u.totals.input)} in · ${formatNumber(u.totals.output)} out",
            modifier = Modifier.weight(1f),
        )
        StatTile("Requests", formatNumber(u.totals.requests), formatCost(u.totals.costMicro), modifier = Modifier.weight(1f))
    }
}
