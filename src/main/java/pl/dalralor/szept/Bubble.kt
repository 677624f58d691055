package pl.dalralor.szept

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Emojis offered at the top of the long-press menu. */
private val quickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * One message of a chat. Ours sit on the right on the accent gradient, others' on the left on a
 * card; group notes are a centred muted line. Above the content: the sender's name [who] (groups)
 * and the quoted message [repliedTo] (tap jumps to it). Below: time, edited mark, our delivery
 * status with a retry button after a failure, and the reactions. A tap calls [onTap]; a long press
 * opens the menu of actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bubble(
    engine: Engine,
    m: Message,
    repliedTo: Message?,
    nameOf: (Message) -> String?,
    who: String?,
    onTap: () -> Unit,
    onPreview: (Message) -> Unit,
    onReply: () -> Unit,
    onReact: () -> Unit,
    onQuickReact: (String) -> Unit,
    onEdit: () -> Unit,
    onRetry: () -> Unit,
    onQuote: () -> Unit,
    onJump: (String) -> Unit,
    onForward: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    val time = remember(m.sentAt) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.sentAt)) }
    val reactions = remember(m.reactions) { m.reactionMap().values.groupingBy { it }.eachCount() }
    val press = Modifier.combinedClickable(onClick = onTap, onLongClick = { menu.value = true })
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalAlignment = when {
            m.isNote -> Alignment.CenterHorizontally
            m.isMine -> Alignment.End
            else -> Alignment.Start
        },
    ) {
        Box {
            if (m.isNote) {
                Text(m.text, press.padding(6.dp), color = Sowa.textMuted,
                    style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            } else {
                Column(
                    Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                        .then(if (m.isMine) Modifier.background(Sowa.userBubble) else Modifier.background(Sowa.card))
                        .then(press)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    who?.let {
                        Text(it, color = Sowa.cyan, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    }
                    repliedTo?.let { r ->
                        Column(
                            Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp))
                                .background(Color.Black.copy(alpha = 0.25f))
                                // A long press here opens the menu as on the rest of the bubble.
                                .combinedClickable(onClick = { onJump(r.id) }, onLongClick = { menu.value = true })
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(nameOf(r) ?: "", color = Sowa.cyan, style = MaterialTheme.typography.labelSmall)
                            Text(r.summary(), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    BubbleContent(engine, m, onPreview)
                    Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                        if (m.editedAt != null && !m.deleted) {
                            Text(stringResource(R.string.edited), color = Sowa.textMuted, style = MaterialTheme.typography.labelSmall)
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(time, color = Sowa.textMuted, style = MaterialTheme.typography.labelSmall)
                        if (m.isMine) {
                            Spacer(Modifier.width(4.dp))
                            // 0 pending, 1 sent, 2 delivered, 4 read (cyan), 3 failed.
                            val (mark, color) = when (m.status) {
                                Message.SENT -> "✓" to Sowa.textMuted
                                Message.DELIVERED -> "✓✓" to Sowa.textMuted
                                Message.READ -> "✓✓" to Sowa.cyan
                                Message.FAILED -> "!" to MaterialTheme.colorScheme.error
                                else -> "🕓" to Sowa.textMuted
                            }
                            Text(mark, color = color, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // Deleted messages and notes only offer local deletion.
                val live = !m.deleted && !m.isNote
                val act = { f: () -> Unit -> { menu.value = false; f() } }
                if (live) {
                    Row(Modifier.padding(horizontal = 8.dp)) {
                        for (e in quickReactions) {
                            Text(e, Modifier.clip(CircleShape).clickable(onClick = act { onQuickReact(e) }).padding(6.dp), fontSize = 22.sp)
                        }
                    }
                    DropdownMenuItem({ Text(stringResource(R.string.react)) }, act(onReact))
                    DropdownMenuItem({ Text(stringResource(R.string.reply)) }, act(onReply))
                    DropdownMenuItem({ Text(stringResource(R.string.quote)) }, act(onQuote))
                    if (m.isMine && m.kind == Message.TEXT) {
                        DropdownMenuItem({ Text(stringResource(R.string.edit)) }, act(onEdit))
                    }
                    DropdownMenuItem({ Text(stringResource(R.string.forward)) }, act(onForward))
                }
                if (m.isMine && !m.deleted) {
                    DropdownMenuItem({ Text(stringResource(R.string.delete_for_all)) }, act { DeleteForAllAction(scope, engine, m)() })
                }
                DropdownMenuItem({ Text(stringResource(R.string.delete_locally)) }, act { DeleteLocallyAction(engine, m)() })
            }
        }
        if (m.isMine && m.status == Message.FAILED) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
        }
        if (reactions.isNotEmpty()) {
            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for ((e, n) in reactions) {
                    Text("$e $n", Modifier.clip(RoundedCornerShape(10.dp)).background(Sowa.card)
                        .padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** The body of a bubble by kind: text, deleted mark, image, file, or voice message. */
@Composable
private fun BubbleContent(engine: Engine, m: Message, onPreview: (Message) -> Unit) {
    val file = m.attachmentFile
    when {
        m.deleted -> Text(stringResource(R.string.message_deleted), color = Sowa.textMuted, fontStyle = FontStyle.Italic)
        // No file yet: still downloading (empty text) or the download failed (attachment_failed).
        m.hasAttachment && file == null -> Text(m.text.ifEmpty { m.summary() }, color = Sowa.textMuted, fontStyle = FontStyle.Italic)
        m.kind == Message.IMAGE -> {
            val bmp = remember(file) { mediaBitmap(engine, m) }
            if (bmp != null) {
                Image(
                    bmp, stringResource(R.string.summary_photo),
                    Modifier.padding(vertical = 4.dp).width(240.dp).aspectRatio(bmp.width.toFloat() / bmp.height)
                        .clip(RoundedCornerShape(10.dp)).clickable { onPreview(m) },
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(m.summary(), color = Sowa.textMuted)
            }
        }
        m.kind == Message.FILE -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = Sowa.cyan)
            Spacer(Modifier.width(8.dp))
            Text(m.fileName ?: stringResource(R.string.file_lower))
        }
        m.kind == Message.AUDIO -> Row(verticalAlignment = Alignment.CenterVertically) {
            file?.let { VoicePlayButton(File(engine.mediaDir, it)) }
            Text(durationLabel(m.duration))
        }
        else -> Text(m.text)
    }
}
