package pl.dalralor.szept

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one chat row; every item in items must be a Message.
 */
class ChatBodyItemContent(
    private val items: List<Any>,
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
    override fun invoke(item: LazyItemScope, i: Int) {
        val m = items[i]
        // The cast throws for any non-Message item. The replied-to message is null when its id is
        // not among the loaded messages.
        val repliedTo =
            (m as Message).replyTo?.let { rid -> messages.find { it.id == rid } }
        // Sender names show only on other people's messages when showSender is set and a sender id
        // exists.
        val who =
            if (showSender && !m.isMine && m.senderId != null) {
                senderName(engine, m)
            } else {
                null
            }
        val onDirect =
            remember(you, engine, title) {
                fun(x: Message): String? =
                    when {
                        x.isMine -> you
                        x.senderId != null -> senderName(engine, x)
                        else -> title
                    }
            }
        val tap =
            remember(coroutineScope, engine, m) {
                fun() {
                    coroutineScope.launch { engine.markRead(m) }
                }
            }
        val preview =
            remember {
                fun(x: Message) {
                    previewState.value = x
                }
            }
        val openActions =
            remember(m) {
                fun() {
                    replyToState.value = m
                    editingState.value = null
                }
            }
        val react =
            remember(m) {
                fun() {
                    reactForState.value = m
                }
            }
        val redo =
            remember(coroutineScope, engine, m) {
                fun() {
                    coroutineScope.launch { engine.retry(m) }
                }
            }
        val editBegin =
            remember(m) {
                fun() {
                    editingState.value = m
                    replyToState.value = null
                    draftState.value = m.text
                }
            }
        val react2 =
            remember(coroutineScope, engine, m) {
                fun(x: String) {
                    coroutineScope.launch { reactToMessage(engine = engine, message = m, reaction = x) }
                }
            }
        val toQuote =
            remember(engine, m) {
                fun() {
                    engine.quote(m)
                }
            }
        val jump =
            remember(indexById, coroutineScope, listState) {
                fun(x: String) {
                    val nt = indexById[x]
                    if (nt != null) {
                        coroutineScope.launch { listState.animateScrollToItem(nt) }
                    }
                }
            }
        val onForwardClick =
            remember(m) {
                fun() {
                    forwardForState.value = m
                }
            }
        Bubble(
            engine,
            m,
            repliedTo,
            onDirect,
            who,
            tap,
            preview,
            openActions,
            react,
            react2,
            editBegin,
            redo,
            toQuote,
            jump,
            onForwardClick,
        )
    }
}
