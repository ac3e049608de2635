/*
 * Draws the menu icon that opens a navigation drawer, using a caller-supplied coroutine scope and
 * drawer state.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Button that opens the navigation drawer.
 */
internal class NavigationIconContent(private val scope: CoroutineScope, private val drawerState: DrawerState) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                scope.launch {
                    // DrawerState.open is a suspend function, so the click handler cannot call it
                    // directly and launches it in the supplied scope instead.
                    drawerState.open()
                }
            },
            content = { Icon(Icons.Filled.Menu, contentDescription = "アカウント一覧") },
        )
    }
}
