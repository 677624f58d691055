/*
 * Returns the navigation content for contact details, which shows ContactInfoScreen for the id
 * carried in the back stack entry's arguments.
 */
package pl.dalralor.szept

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun ContactInfoDestination(
    engine: Engine,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val id =
        backStackEntry.arguments!!
            .getString("id")!!
    ContactInfoScreen(engine, nav, id)
}
