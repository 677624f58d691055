/*
 * Calls the engine's deleteEverything, stops ListenService, then pops the back stack to the "list"
 * route, keeping that destination on top.
 */
package pl.dalralor.szept

import android.content.Context
import androidx.navigation.NavHostController

class DeleteEverythingAndPop(private val engine: Engine, private val ctx: Context, private val nav: NavHostController) {
    suspend operator fun invoke() {
        engine.deleteEverything()
        ListenService.stop(ctx)
        nav.popBackStack("list", false)
    }
}
