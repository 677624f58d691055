/*
 * Forwards a message to the group when one is given, otherwise to the contact, then shows a short
 * confirmation toast or a long toast with the error text.
 */
package pl.dalralor.szept

import android.content.Context
import android.widget.Toast

internal suspend fun forwardMessage(
    group: Group?,
    engine: Engine,
    message: Message,
    contact: Contact?,
    context: Context,
) {
    try {
        if (group != null) engine.forward(message, group) else engine.forward(message, contact!!)
        showToast(context, context.getString(R.string.forwarded), Toast.LENGTH_SHORT)
    } catch (e: Exception) { showToast(context, e.message ?: context.getString(R.string.forward_failed), Toast.LENGTH_LONG) }
}
