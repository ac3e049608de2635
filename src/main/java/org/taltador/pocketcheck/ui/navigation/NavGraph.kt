/*
 * Routes the app's screens inside one Scaffold that supplies a shared snackbar host, with
 * "item_list" as the first destination. Each destination builds its view model from a factory fed
 * by the repositories passed in here, so screens never create their own data sources. Screens move
 * forward by pushing string routes onto navController and go back by popping it. Reminder,
 * permission and theme callbacks arrive from the caller and are handed straight through to the
 * screens that use them.
 */
package org.taltador.pocketcheck.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.lifecycle.viewmodel.compose.viewModel

import org.taltador.pocketcheck.data.AppTheme
import org.taltador.pocketcheck.data.local.SettingsDataStore
import org.taltador.pocketcheck.data.repository.ItemRepository
import org.taltador.pocketcheck.data.repository.ProfileRepository
import org.taltador.pocketcheck.data.repository.SettingsRepository
import org.taltador.pocketcheck.ui.screen.archived.ArchivedItemsScreen
import org.taltador.pocketcheck.ui.screen.archived.ArchivedItemsViewModel
import org.taltador.pocketcheck.ui.screen.itemlist.ItemListScreen
import org.taltador.pocketcheck.ui.screen.itemlist.ItemListViewModel
import org.taltador.pocketcheck.ui.screen.licenses.LicensesScreen
import org.taltador.pocketcheck.ui.screen.settings.SettingsScreen
import org.taltador.pocketcheck.ui.screen.settings.SettingsViewModel
import org.taltador.pocketcheck.ui.screen.upcoming.UpcomingScreen
import org.taltador.pocketcheck.ui.screen.upcoming.UpcomingViewModel

/**
 * The permission callback is itself given a Boolean-receiving callback by the screen, so the
 * screen learns the outcome asynchronously rather than from a return value.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    itemRepository: ItemRepository,
    profileRepository: ProfileRepository,
    settingsRepository: SettingsRepository,
    settingsDataStore: SettingsDataStore,
    snackbarHostState: SnackbarHostState,
    onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit,
    onScheduleReminder: (intervalMinutes: Int) -> Unit,
    onCancelReminder: () -> Unit,
    onThemeChange: (AppTheme) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // innerPadding from the Scaffold is applied to the NavHost so destination content is laid out
    // inside the space left by the Scaffold's slots, such as the snackbar host.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "item_list",
            modifier = Modifier.padding(innerPadding)
        ) {
            // Every route string passed to navigate below must match one of these composable
            // routes exactly, or navigation to it fails.
            composable("item_list") {
                // The factory is used only when this back stack entry has no ItemListViewModel
                // yet; later recompositions get the same instance until the entry is popped.
                val viewModel: ItemListViewModel = viewModel(
                    factory = ItemListViewModel.factory(itemRepository, profileRepository, settingsDataStore)
                )
                // Each navigate call pushes a new back stack entry, so the target screen's back
                // action returns here.
                ItemListScreen(
                    viewModel = viewModel,
                    onNavigateToSettings = { navController.navigate("settings") },
                    onNavigateToUpcoming = { navController.navigate("upcoming") },
                    onNavigateToArchivedItems = { navController.navigate("archived_items") },
                    onRequestNotificationPermission = onRequestNotificationPermission
                )
            }

            // Settings is the only destination that receives the reminder scheduling, reminder
            // cancelling and theme callbacks.
            composable("settings") {
                val viewModel: SettingsViewModel = viewModel(
                    factory = SettingsViewModel.factory(settingsRepository)
                )
                SettingsScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() },
                    onNavigateToArchivedItems = { navController.navigate("archived_items") },
                    onNavigateToLicenses = { navController.navigate("licenses") },
                    onRequestNotificationPermission = onRequestNotificationPermission,
                    onScheduleReminder = onScheduleReminder,
                    onCancelReminder = onCancelReminder,
                    onThemeChange = onThemeChange
                )
            }

            // Archived items is reachable from both the item list and settings, and popBackStack
            // returns to whichever screen pushed it.
            composable("archived_items") {
                val viewModel: ArchivedItemsViewModel = viewModel(
                    factory = ArchivedItemsViewModel.factory(itemRepository)
                )
                ArchivedItemsScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            // Only the item repository is needed here, as with the archived screen.
            composable("upcoming") {
                val viewModel: UpcomingViewModel = viewModel(
                    factory = UpcomingViewModel.factory(itemRepository)
                )
                UpcomingScreen(
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }

            // Licenses has no view model and only offers a way back.
            composable("licenses") {
                LicensesScreen(
                    onNavigateBack = { navController.popBackStack() }
                )
            }
        }
    }
}
