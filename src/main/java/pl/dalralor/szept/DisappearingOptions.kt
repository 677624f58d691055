/*
 * Draws a heading and then a list of radio rows, one for each entry in Durations.options, for
 * choosing the contact's disappearAfter value. Tapping a row launches disappearAction on the given
 * coroutine scope with that row's seconds. The radio buttons only read contact.disappearAfter, so
 * the selection shown changes only when the screen recomposes with a contact holding the new
 * value.
 */
package pl.dalralor.szept

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DisappearingOptions(private val scope: CoroutineScope,
                          private val engine: Engine,
                          private val contact: Contact) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.disappearing),
            color = Sowa.cyan,
            fontWeight = FontWeight.SemiBold
        )
        // Each option is destructured into seconds and a label string resource. The click lambda
        // is remembered with seconds, scope, engine and contact as keys, so it is rebuilt only
        // when one of these changes.
        Durations.options.forEach { (seconds, labelRes) ->
            val selectOption: () -> Unit = remember(seconds, scope, engine, contact) {
                { scope.launch { disappearAction(engine, seconds, contact) } }
            }
            // The whole row is clickable, so tapping the label selects the option too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = selectOption)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With onClick null the radio button takes no taps itself and the row handles
                // selection. It is marked when disappearAfter equals this option's seconds.
                RadioButton(
                    selected = contact.disappearAfter == seconds,
                    onClick = null
                )
                Text(stringResource(labelRes))
            }
        }
    }
}
