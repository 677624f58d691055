/*
 * Renames the group through the engine, using the text nameState holds when run is called.
 */
package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class RenameGroupAction(private val engine: Engine,
                        private val group: Group,
                        private val nameState: MutableState<String>) {
    suspend fun run() {
        engine.renameGroup(group, nameState.value)
    }
}
