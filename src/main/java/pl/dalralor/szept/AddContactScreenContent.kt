/*
 * Draws the add-contact controls: a button that opens the barcode scanner, a pasted-link field
 * with a Connect button, and an optional error line. All state lives in the caller-owned
 * MutableState holders, so this class only reads and writes them. A successful paste-and-parse is
 * written into scanned, and a failed one writes a localized message into error. The scan result is
 * not handled here; it arrives through whatever callback the scanner launcher was registered with.
 */
package pl.dalralor.szept

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

class AddContactScreenContent(
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val ctx: Context,
    private val pasted: MutableState<String>,
    private val scanned: MutableState<ContactLink?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only QR codes are accepted, with no beep and a locked orientation. The prompt uses
        // ctx.getString because stringResource is composable and cannot be called inside an
        // onClick lambda.
        Button(
            onClick = {
                scanner.launch(
                    ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt(ctx.getString(R.string.scan_prompt)).setBeepEnabled(false)
                        .setOrientationLocked(true)
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(text = stringResource(R.string.scan_qr)) }
        Text(
            text = stringResource(R.string.or_paste_link),
            color = Sowa.textMuted,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text is hoisted in pasted, so it survives recomposition and the caller can read
            // or clear it. weight(1f) gives the field whatever width the Connect button leaves.
            OutlinedTextField(
                value = pasted.value,
                onValueChange = { pasted.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(text = "…/connect#…") },
                singleLine = true
            )
            Spacer(modifier = Modifier.width(width = 8.dp))
            Button(
                onClick = {
                    val parsed = ContactLink.parse(pasted.value)
                    if (parsed != null) {
                        // This branch does not touch error, so an earlier message stays until
                        // something else clears it.
                        scanned.value = parsed
                    } else {
                        error.value = ctx.getString(R.string.invalid_link)
                    }
                }
            ) { Text(text = stringResource(R.string.connect)) }
        }
        // Copying the value to a local lets Kotlin smart-cast it to non-null, which it will not do
        // for the delegated value property.
        val errorMessage = error.value
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Sowa.warn,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
