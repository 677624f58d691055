package pl.dalralor.szept

import androidx.compose.runtime.MutableState

/** Closes the menu and hands the chat to the "Mute for…" dialog, which asks for the duration. */
class MuteForMenuAction(
    private val item: ChatItem,
    private val menu: MutableState<Boolean>,
    private val muteFor: MutableState<ChatItem?>,
) : () -> Unit {
    override fun invoke() {
        muteFor.value = item
        menu.value = false
    }
}
