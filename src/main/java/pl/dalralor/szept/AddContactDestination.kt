/*
 * Returns the navigation content for adding a contact, which shows AddContactScreen with the given
 * engine and controller and ignores the back stack entry.
 */
package pl.dalralor.szept

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun AddContactDestination(
    engine: Engine,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AddContactScreen(engine, nav)
}
