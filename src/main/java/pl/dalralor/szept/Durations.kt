/*
 * Pairs preset durations in seconds with label string resources, where 0 maps to dur_off.
 */
package pl.dalralor.szept

object Durations {
    val options: List<Pair<Int, Int>> = listOf(
        0 to R.string.dur_off,
        30 to R.string.dur_30s,
        300 to R.string.dur_5m,
        3600 to R.string.dur_1h,
        86400 to R.string.dur_1d,
        604800 to R.string.dur_1w,
    )

    /**
     * A preset returns its own label; any other value, such as 45, formats dur_seconds with 45.
     */
    fun label(s: Int): String =
        options.firstOrNull { it.first == s }?.second?.let(Strings::get)
            ?: Strings.get(R.string.dur_seconds, s)
}
