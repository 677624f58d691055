/*
 * Renders the chat composer from state the caller owns: draft, editing, replyTo, recording,
 * recordStart and attach are state holders written directly here, so the parent sees each change
 * at once. While recording.value is true, the attach menu and text field give way to a timer row;
 * otherwise typing updates draft and, outside editing, reports each change through onDraft. The
 * right-hand control depends on draft and editing. A blank draft with no edit gets the record
 * button, which checks microphone permission and drives recorder; anything else gets a send button
 * that either edits the held message or sends new text. Sending, editing and audio upload run on
 * the supplied scope, not inside the click handlers.
 */
package pl.dalralor.szept

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The composer: the reply or editing banner, then the draft field with an attach menu on the
 *  left and, while the field is empty and nothing is being edited, a voice-message record
 *  button on the right; otherwise a send button. */
@Composable
fun ChatInputBar(
    draft: MutableState<String>,
    onDraft: (String) -> Unit, editing: MutableState<Message?>, replyTo: MutableState<Message?>,
    recording: MutableState<Boolean>, recordStart: MutableLongState,
    recorder: VoiceRecorder,
    attach: MutableState<Boolean>, picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    engine: Engine?, you: String, title: String, scope: CoroutineScope,
    onSendText: suspend (String, String?) -> Unit,
    onSendAudio: suspend (ByteArray, Double, String?) -> Unit,
) {
    // Read during composition because the permission check and the Toast run later inside
    // callbacks, where composition locals cannot be read.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth().background(Sowa.card.copy(alpha = 0.9f))
            .imePadding().navigationBarsPadding()
    ) {
        // The reply banner and the editing banner are independent, so both show when both holders
        // are set.
        replyTo.value?.let { m ->
            ComposerHint(Icons.AutoMirrored.Filled.Reply, stringResource(R.string.reply_to, nameOf(you, engine, title, m)), m.summary()) {
                replyTo.value = null
            }
        }
        editing.value?.let { m ->
            ComposerHint(Icons.Default.Edit, stringResource(R.string.editing_message), m.text) {
                // Cancelling an edit also empties draft, so text typed for the edit is not left in
                // the field to go out as a new message once editing is null.
                editing.value = null; draft.value = ""
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only the left part swaps out; the Spacer and the right-hand button below sit outside
            // this if, so the record button stays on screen while recording.
            if (recording.value) {
                // Recording: a red dot and the running timer, with a hint to slide aside to discard.
                val elapsed = remember { mutableIntStateOf(0) }
                // The elapsed counter is remembered inside this branch, so it is dropped when
                // recording ends; the effect keyed on Unit starts when the branch appears and is
                // cancelled when it leaves, giving each recording a fresh count from zero.
                LaunchedEffect(Unit) { runRecordTimer(recordStart, elapsed) }
                Row(
                    Modifier.weight(1f).height(56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error))
                    Spacer(Modifier.width(8.dp))
                    // elapsed holds whole units as an Int and is widened to Double for
                    // durationLabel.
                    Text(stringResource(R.string.recording, durationLabel(elapsed.intValue.toDouble())),
                        color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.slide_to_cancel),
                        color = Sowa.textMuted, style = MaterialTheme.typography.labelSmall)
                }
            } else {
                Box {
                    // The menu's open state lives in attach, which the button sets and the menu's
                    // dismiss clears.
                    IconButton(onClick = { attach.value = true }) {
                        Icon(Icons.Default.AttachFile, stringResource(R.string.attach), tint = Sowa.textMuted, modifier = Modifier.size(22.dp))
                    }
                    // Each item closes the menu before launching its picker; the picked Uri comes
                    // back through the launcher's callback, not here.
                    DropdownMenu(expanded = attach.value, onDismissRequest = { attach.value = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.attach_gallery)) },
                            leadingIcon = { Icon(Icons.Default.PhotoLibrary, null) },
                            onClick = {
                                attach.value = false
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                            },
                        )
                        // The single wildcard type passed to filePicker lets a file of any MIME
                        // type be chosen.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.attach_file)) },
                            leadingIcon = { Icon(Icons.Default.AttachFile, null) },
                            onClick = {
                                attach.value = false
                                filePicker.launch(arrayOf("*/*"))
                            },
                        )
                    }
                }
                // draft always takes the new text, but onDraft fires only when no message is being
                // edited, so typing an edit is not reported.
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it; if (editing.value == null) onDraft(it) },
                    placeholder = {
                        Text(stringResource(if (editing.value != null) R.string.edit else R.string.message))
                    },
                    maxLines = 6,
                    shape = RoundedCornerShape(20.dp),
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.width(8.dp))
            // isBlank treats whitespace as empty: a draft of "   " with no edit still shows the
            // record button. While editing, the send button shows even for a blank draft.
            if (draft.value.isBlank() && editing.value == null) {
                RecordButton(
                    recording = recording.value,
                    onStart = {
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED
                            ) {
                                // onStart returns whether recording began; with no permission it
                                // only asks for it and returns false, leaving recording state
                                // untouched.
                                micPermission.launch(Manifest.permission.RECORD_AUDIO); false
                            } else {
                                // The result of recorder.start() is passed back unchanged, and
                                // only a true result flips recording and stamps recordStart, which
                                // the timer effect reads.
                                recorder.start().also {
                                    if (it) {
                                        recording.value = true
                                        recordStart.longValue = System.currentTimeMillis()
                                    }
                                }
                            }
                        },
                    onStop = { send ->
                        recording.value = false
                        val clip = recorder.stop(send)
                        if (clip != null) {
                            // recording is already false, so the timer row is gone before the clip
                            // is handed to sendRecording on scope along with the replyTo holder.
                            scope.launch { sendRecording(onSendAudio, clip, replyTo) }
                        } else if (send) {
                            // No clip although the user meant to send: the recording was too short.
                            Toast.makeText(ctx, ctx.getString(R.string.recording_too_short), Toast.LENGTH_SHORT).show()
                        }
                    },
                )
            } else {
                // A 42 dp filled circle stands in for the send button, with the whole circle
                // clickable.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(Sowa.action)
                        .clickable {
                            // The text is captured and the field emptied before any async work, so
                            // the UI resets at the tap and the launched coroutine works on the
                            // captured copy.
                            val text = draft.value; draft.value = ""
                            val toEdit = editing.value
                            if (toEdit != null) {
                                // Clearing editing first reverts the icon to the arrow and stops
                                // the edit banner. The launched call gets the captured message and
                                // text, and engine may be null here.
                                editing.value = null
                                scope.launch { editMessage(engine, toEdit, text) }
                            } else {
                                // The reply target is taken through consumeReply at tap time, so
                                // the launched send carries the value seen at the tap even if
                                // replyTo changes afterwards.
                                val reply = consumeReply(replyTo)
                                scope.launch { sendText(onSendText, text, reply) }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A check mark while editing and an arrow otherwise; both share the send
                    // content description.
                    Icon(
                        if (editing.value != null) Icons.Default.Check else Icons.Default.ArrowUpward,
                        stringResource(R.string.send),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
