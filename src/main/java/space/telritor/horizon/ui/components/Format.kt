/*
 * Turns counts, microdollar costs, epoch-millisecond timestamps, ISO dates and quota usage into
 * display strings; numbers follow the default locale, and percent builds on quotaFraction.
 */
package space.telritor.horizon.ui.components

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** 12000 -> "12k", 1200000 -> "1.2M". */
fun formatCompact(value: Long): String = when {
    value >= 1_000_000 ->
        String.format(Locale.getDefault(), "%.1fM", value / 1_000_000.0)
    // From 10,000 up no decimal is kept, so 12000 gives "12k"; below that, 1500 gives "1.5k".
    value >= 10_000 ->
        String.format(Locale.getDefault(), "%.0fk", value / 1_000.0)
    value >= 1_000 ->
        String.format(Locale.getDefault(), "%.1fk", value / 1_000.0)
    else -> value.toString()
}

/** 9283717 (with thousands separators). */
fun formatNumber(value: Long): String =
    String.format(Locale.getDefault(), "%,d", value)

/** Microdollars -> "$0.0042" / "$1.23". */
fun formatCost(micro: Long): String {
    // Zero and negative amounts both show "$0".
    if (micro <= 0) return "$0"
    val usd = micro / 1_000_000.0
    // Under a cent, four decimals keep the amount visible: 4200 micro gives "$0.0042".
    return if (usd < 0.01) String.format(Locale.getDefault(), "$%.4f", usd)
    else String.format(Locale.getDefault(), "$%.2f", usd)
}

/** "23 min. ago" / "in 5 hr.". */
fun timeAgo(timestamp: Long): String {
    // A zero or negative timestamp is treated as never set.
    if (timestamp <= 0) return "never"
    return DateUtils.getRelativeTimeSpanString(
        timestamp,
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS
    ).toString()
}

/** "MMM d, HH:mm" for exact event timestamps. */
fun formatDateTime(timestamp: Long): String {
    if (timestamp <= 0) return "—"
    return SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(timestamp))
}

/** "2026-07-27" -> "07-27". Falls back to the trailing part of the string. */
fun shortDay(iso: String): String = runCatching {
    // On a parse failure the last five characters are used, so "2026-07-27T10:00" gives "10:00".
    LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("MM-dd"))
}.getOrElse { iso.takeLast(5) }

/** Share of the limit used, clamped to 0..1. */
fun quotaFraction(tokens: Long, limit: Long): Float {
    if (limit <= 0) return 0f
    // A zero limit gives 0, and overuse is clamped: 150 of 100 gives 1.0.
    return (tokens.toDouble() / limit).coerceIn(0.0, 1.0).toFloat()
}

/**
 * Rounds the clamped share, so 1 of 3 gives 33.
 */
fun percent(tokens: Long, limit: Long): Int =
    (quotaFraction(tokens, limit) * 100).roundToInt()

/**
 * Any role other than exactly "owner" reads Member.
 */
fun roleLabel(role: String): String =
    if (role == "owner") "Owner" else "Member"
