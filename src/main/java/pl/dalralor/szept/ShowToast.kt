package pl.dalralor.szept

import android.content.Context
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Shows a toast from any thread: it is posted to the main thread, since a coroutine may resume
 * elsewhere after a withContext (e.g. on a test host's unconfined dispatcher).
 */
fun showToast(ctx: Context, text: String, duration: Int) {
    ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, text, duration).show() }
}
