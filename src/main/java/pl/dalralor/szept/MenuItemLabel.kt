package pl.dalralor.szept

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Label of the pin item: "Unpin" for a pinned chat, else "Pin". */
@Composable
fun MenuItemLabel(item: ChatItem) = Text(stringResource(if (item.pinned) R.string.unpin else R.string.pin))

/** Label of a chat menu item with fixed text. */
@Composable
fun MenuItemLabel(text: String) = Text(text)
