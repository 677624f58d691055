/*
 * Renders one row of a lazy chat list: the class is passed as the item content lambda, takes the
 * message at the given index and builds the callbacks that Bubble needs. Each callback either
 * writes one of the shared MutableState holders (preview, reply, edit, react, draft, forward),
 * which the surrounding screen reads, or launches an engine call in the given coroutine scope.
 * Callbacks are remembered with keys, so they are rebuilt only when the message or the objects
 * they capture change.
 */
package pl.dalralor.szept

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one chat row.
 */
class ChatBodyItemContent(
    private val items: List<Message>,
    private val showSender: Boolean,
    private val engine: Engine,
    private val you: String,
    private val title: String,
    private val coroutineScope: CoroutineScope,
    private val indexById: Map<String, Int>,
    private val listState: LazyListState,
    private val messages: List<Message>,
    private val previewState: MutableState<Message?>,
    private val replyToState: MutableState<Message?>,
    private val editingState: MutableState<Message?>,
    private val reactForState: MutableState<Message?>,
    private val draftState: MutableState<String>,
    private val forwardForState: MutableState<Message?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The replied-to message is null when its id is not among the loaded messages.
        val repliedTo =
            m.replyTo?.let { rid -> messages.find { it.id == rid } }
        // The sender label is set only when showSender is on and the message comes from someone
        // else with a known sender id; otherwise Bubble gets null.
        val who =
            if (showSender && !m.isMine && m.senderId != null) {
                senderName(engine, m)
            } else {
                null
            }
        // Resolves a display name for any message, such as the replied-to one: own messages get
        // you, messages with a sender id use the engine lookup, and the rest fall back to the chat
        // title.
        val nameOf =
            remember(you, engine, title) {
                fun(message: Message): String? =
                    when {
                        message.isMine -> you
                        message.senderId != null -> senderName(engine, message)
                        else -> title
                    }
            }
        val onTap =
            remember(coroutineScope, engine, m) {
                fun() {
                    coroutineScope.launch { engine.markRead(m) }
                }
            }
        val onPreview =
            remember {
                fun(message: Message) {
                    previewState.value = message
                }
            }
        // Replying and editing exclude each other, so each one clears the other's state.
        val onReply =
            remember(m) {
                fun() {
                    replyToState.value = m
                    editingState.value = null
                }
            }
        val onReact =
            remember(m) {
                fun() {
                    reactForState.value = m
                }
            }
        val onRetry =
            remember(coroutineScope, engine, m) {
                fun() {
                    coroutineScope.launch { engine.retry(m) }
                }
            }
        // Editing also copies the message text into the draft, so the input starts from it.
        val onEdit =
            remember(m) {
                fun() {
                    editingState.value = m
                    replyToState.value = null
                    draftState.value = m.text
                }
            }
        val onQuickReact =
            remember(coroutineScope, engine, m) {
                fun(emoji: String) {
                    coroutineScope.launch { reactToMessage(engine = engine, message = m, reaction = emoji) }
                }
            }
        val onQuote =
            remember(engine, m) {
                fun() {
                    engine.quote(m)
                }
            }
        // Scrolls only when the id is among the indexed rows; an unknown id, such as one for a
        // message that is not loaded, is ignored.
        val onJump =
            remember(indexById, coroutineScope, listState) {
                fun(id: String) {
                    val target = indexById[id]
                    if (target != null) {
                        coroutineScope.launch { listState.animateScrollToItem(target) }
                    }
                }
            }
        val onForward =
            remember(m) {
                fun() {
                    forwardForState.value = m
                }
            }
        Bubble(
            engine,
            m,
            repliedTo,
            nameOf,
            who,
            onTap,
            onPreview,
            onReply,
            onReact,
            onQuickReact,
            onEdit,
            onRetry,
            onQuote,
            onJump,
            onForward,
        )
    }
}
