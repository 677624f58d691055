package pl.dalralor.szept

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Keeps [elapsed] at the whole seconds since [recordStart] (epoch ms) until cancelled. */
suspend fun runRecordTimer(recordStart: MutableLongState, elapsed: MutableIntState) {
    while (true) {
        elapsed.intValue = ((System.currentTimeMillis() - recordStart.longValue) / 1000).toInt()
        delay(200)
    }
}
