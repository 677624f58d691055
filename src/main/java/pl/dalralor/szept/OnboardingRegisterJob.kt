/*
 * Runs registration on the engine and stores any exception's message as the error. It then clears
 * the busy flag whether registration succeeded or failed.
 */
package pl.dalralor.szept

import androidx.compose.runtime.MutableState

internal class OnboardingRegisterJob(
    private val engine: Engine,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            engine.register()
        } catch (e: Exception) {
            error.value = e.message
        }
        busy.value = false
    }
}
