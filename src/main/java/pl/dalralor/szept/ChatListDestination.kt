/*
 * Returns the navigation content for the chat list, which shows ChatListScreen with the given
 * engine and controller and ignores the back stack entry.
 */
package pl.dalralor.szept

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun ChatListDestination(
    engine: Engine,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ChatListScreen(engine, nav)
}
