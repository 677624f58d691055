package pl.dalralor.szept

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanContract

/**
 * Our own link (QR code and text) to give to others, and the form to add someone else's link by
 * scanning or pasting it; a link found either way is confirmed in AddContactConfirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddContactScreen(engine: Engine, nav: NavHostController) {
    val ctx = LocalContext.current
    val pasted = remember { mutableStateOf("") }
    val scanned = remember { mutableStateOf<ContactLink?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scanner = rememberLauncherForActivityResult(ScanContract()) { r ->
        // A cancelled scan has no contents and changes nothing.
        val l = r.contents?.let(ContactLink::parse)
        if (l != null) scanned.value = l
        else if (r.contents != null) error.value = ctx.getString(R.string.invalid_link)
    }
    val url = remember(engine) { engine.myLink?.getUrl() }
    val qr = remember(url) { url?.let { qrBitmap(it).asImageBitmap() } }
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.add_contact)) }, navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Back, stringResource(R.string.go_back)) }
        })
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (url != null && qr != null) Card {
                Text(stringResource(R.string.my_link), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
                Image(qr, stringResource(R.string.my_qr), Modifier.size(220.dp).align(Alignment.CenterHorizontally))
                SelectionContainer {
                    Text(url, color = Sowa.textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(Modifier.fillMaxWidth()) { AddContactScreenContent(scanner, ctx, pasted, scanned, error)(this) }
        }
    }
    if (scanned.value != null) AddContactConfirm(engine, nav, scanned)
}
