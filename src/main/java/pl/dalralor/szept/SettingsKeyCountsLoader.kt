package pl.dalralor.szept

internal class SettingsKeyCountsLoader(private val engine: Engine) {
    suspend operator fun invoke(): String {
        var s = "–"
        try {
            val c = engine.api.keyCounts()
            // For example, 100 prekeys and 50 Kyber prekeys show as "100 / 50".
            s = "${c.prekeys} / ${c.kyber_prekeys}"
        } catch (e: Exception) {
            // Keep the placeholder when the counts cannot be fetched
        }
        return s
    }
}
