/*
 * Shows a single-line search field bound to a state owned by the caller; the filtering happens
 * wherever that state is read.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Search field over the chat list; filters chats by name and looks for messages. */
@Composable
fun ChatSearch(query: MutableState<String>) {
    // Every keystroke is written straight into query, so whatever reads that state recomposes on
    // each change.
    OutlinedTextField(
        query.value, { query.value = it }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.search)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true, shape = RoundedCornerShape(14.dp),
    )
}
