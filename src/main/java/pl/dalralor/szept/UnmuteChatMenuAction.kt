package pl.dalralor.szept

import androidx.compose.runtime.MutableState

/** Unmutes the chat (a mute of 0 ms), then closes the menu. */
class UnmuteChatMenuAction(
    private val item: ChatItem,
    private val engine: Engine,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        when (item) {
            is ChatItem.C -> engine.mute(item.c, 0)
            is ChatItem.G -> engine.mute(item.g, 0)
        }
        menu.value = false
    }
}
