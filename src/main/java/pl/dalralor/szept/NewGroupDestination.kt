/*
 * Returns the navigation content for creating a group, which shows NewGroupScreen with the given
 * engine and controller and ignores the back stack entry.
 */
package pl.dalralor.szept

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun NewGroupDestination(
    engine: Engine,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NewGroupScreen(engine, nav)
}
