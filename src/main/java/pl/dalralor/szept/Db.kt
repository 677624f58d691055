package pl.dalralor.szept

/** Formats `sec` as m:ss. */
fun durationLabel(sec: Double): String {
    // Truncates fractions, so 59.9 gives 0:59; 125 gives 2:05.
    val s = sec.toInt()
    return "%d:%02d".format(s / 60, s % 60)
}
