/*
 * Connects the shared AppDrawer to ItemListViewModel profile operations and to screen navigation.
 * Selecting or creating a profile calls the view model and then closes the drawer. Renaming,
 * deleting and alarm changes leave the drawer open. The Upcoming and Archived callbacks launch the
 * close and then navigate at once, because launch does not wait for the suspending close to
 * finish.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.data.model.ProfileItemCount
import org.taltador.pocketcheck.ui.component.AppDrawer
import org.taltador.pocketcheck.util.AlarmPermissionHelper

/**
 * Drawer content for ItemListScreen.
 * Handles profile management operations via ViewModel.
 */
@Composable
internal fun ItemListScreenDrawerContent(
    viewModel: ItemListViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: Context,
    onNavigateToUpcoming: () -> Unit,
    onNavigateToArchived: () -> Unit,
    allProfiles: State<List<Profile>>,
    currentProfileId: State<Long>,
    inUseCountByProfile: State<List<ProfileItemCount>>
) {
    // Reading each State's value here subscribes this composable, so a change in profiles, the
    // current id or the counts recomposes the drawer with fresh data. The supplied context serves
    // alarm updates and opening the exact-alarm settings.
    AppDrawer(
        profiles = allProfiles.value,
        currentProfileId = currentProfileId.value,
        inUseCountByProfile = inUseCountByProfile.value,
        onProfileSelected = { profile ->
            viewModel.switchProfile(profile.id)
            scope.launch { drawerState.close() }
        },
        onCreateProfileClick = { name ->
            viewModel.createProfile(name)
            scope.launch { drawerState.close() }
        },
        onRenameProfileClick = { profile, newName: String ->
            viewModel.renameProfile(profile, newName)
        },
        onDeleteProfileClick = { profile -> viewModel.deleteProfile(profile) },
        onUpdateProfileAlarm = { profile, enabled, hour, minute, days: Int ->
            viewModel.updateProfileAlarm(context, profile, enabled, hour, minute, days)
        },
        onOpenExactAlarmSettings = {
            AlarmPermissionHelper.openExactAlarmSettings(context)
        },
        onUpcomingClick = {
            scope.launch { drawerState.close() }
            onNavigateToUpcoming()
        },
        onArchivedClick = {
            scope.launch { drawerState.close() }
            onNavigateToArchived()
        }
    )
}
