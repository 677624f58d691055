package pl.dalralor.szept

import androidx.compose.runtime.MutableState

/** Pins an unpinned chat or unpins a pinned one, then closes the menu. */
class PinChatMenuAction(
    private val item: ChatItem,
    private val engine: Engine,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        when (item) {
            is ChatItem.C -> engine.setPinned(item.c, !item.pinned)
            is ChatItem.G -> engine.setPinned(item.g, !item.pinned)
        }
        menu.value = false
    }
}
