/*
 * Three switch rows, whose states belong to the caller, each write the new value to an engine
 * setting and apply its effect at once. Screen security is also passed to the hosting activity,
 * and background listening starts or stops the listening service.
 */
package pl.dalralor.szept

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/** Settings card: app lock, screen security (FLAG_SECURE) and listening in the background. */
@Composable
fun ColumnScope.privacyCard(engine: Engine, lockState: MutableState<Boolean>, ctx: Context, screenSecState: MutableState<Boolean>, listenState: MutableState<Boolean>) {
    Text(stringResource(R.string.privacy), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
    SwitchRow(R.string.app_lock, lockState) { engine.appLock = it }
    SwitchRow(R.string.screen_security, screenSecState) { on ->
        engine.screenSecurity = on
        // The composition's context may wrap the activity; unwrap it to reach MainActivity.
        var c: Context? = ctx
        // The loop ends at MainActivity or at the first context that is not a wrapper; if no
        // MainActivity is found, the cast yields null and only the engine setting changes.
        while (c !is MainActivity && c is ContextWrapper) c = c.baseContext
        (c as? MainActivity)?.applyScreenSecurity(on)
    }
    SwitchRow(R.string.listen_background, listenState) { on ->
        engine.listenInBackground = on
        // Turning it off always stops the service, while turning it on starts it only once
        // registration has finished.
        if (!on) ListenService.stop(ctx) else if (engine.registered.value) ListenService.start(ctx)
    }
}
