/*
 * Checks the formatting helpers on fixed inputs: compact counts, dollar costs from millionths,
 * capped percentages and short day labels, each of which keeps its last five characters.
 */
package space.telritor.horizon

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import space.telritor.horizon.ui.components.formatCompact
import space.telritor.horizon.ui.components.formatCost
import space.telritor.horizon.ui.components.percent
import space.telritor.horizon.ui.components.shortDay

/** The number rules that the usage, keys and chat screens show. */
class FormatTest {
    @Test
    fun numbersCostsAndQuotas() {
        // The US locale keeps the decimal separator a dot, which the expected strings assume.
        Locale.setDefault(Locale.US)
        assertEquals(listOf("999", "1.2k", "15k", "1.2M"), listOf(999L, 1_234L, 15_400L, 1_200_000L).map(::formatCompact))
        assertEquals(listOf("$0", "$0.0042", "$1.23"), listOf(0L, 4_200L, 1_230_000L).map(::formatCost))
        // A zero limit gives 0 instead of dividing by zero, and 900 of 500 is capped at 100.
        assertEquals(listOf(0, 50, 100), listOf(percent(5, 0), percent(250, 500), percent(900, 500)))
        assertEquals(listOf("07-27", "oops!"), listOf(shortDay("2026-07-27"), shortDay("not oops!")))
    }
}
