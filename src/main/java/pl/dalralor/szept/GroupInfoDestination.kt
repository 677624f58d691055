/*
 * Returns the navigation content for group details, which shows GroupInfoScreen for the id carried
 * in the back stack entry's arguments.
 */
package pl.dalralor.szept

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun GroupInfoDestination(
    engine: Engine,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val id =
        backStackEntry.arguments!!
            .getString("id")!!
    GroupInfoScreen(engine, nav, id)
}
