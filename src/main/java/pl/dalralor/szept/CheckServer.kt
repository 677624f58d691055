package pl.dalralor.szept

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the server's health endpoint; an unreachable or failing server counts as false. */
suspend fun checkServer(engine: Engine, serverOkState: MutableState<Boolean?>) {
    serverOkState.value = withContext(Dispatchers.IO) {
        try { engine.api.health() } catch (_: Exception) { false }
    }
}
