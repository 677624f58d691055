package pl.dalralor.szept

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.dalralor.szept.relay.Relay

/**
 * The start command's launcher: does the host's part and no more. Robolectric is the Android host;
 * the relay stand-in runs on 127.0.0.1 and the app's server setting points at it. Starts SzeptApp
 * and MainActivity as a launcher tap would, prints the text on the screen and saves a PNG of it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Android installs the manifest's providers at start: androidx.startup's attaches
        // ProcessLifecycleOwner, through which SzeptApp starts the Engine.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.dalralor.szept.androidx-startup")
        val relay = Relay().start()
        SzeptApp.instance.engine.serverUrl = relay.url
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            rule.waitForIdle()
            println("---- screen ----")
            printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(System.getProperty("szept.png") ?: "target/szept-start.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- saved $png ----")
        }
        relay.shutdown()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
