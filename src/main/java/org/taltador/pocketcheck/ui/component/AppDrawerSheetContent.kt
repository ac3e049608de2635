/*
 * Builds the body of a navigation drawer: a scrolling list of profiles, then fixed entries for
 * upcoming checks, archived inventory and creating a new inventory. The class keeps no state of
 * its own. Each user action either calls a callback (selecting a profile, navigating) or writes to
 * a MutableState that the caller passed in and watches, such as the profile to edit, delete or set
 * an alarm for, or the create dialog flag. One shared state holds the profile whose context menu
 * is open, so at most one menu is expanded at a time.
 */
package org.taltador.pocketcheck.ui.component

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.util.AlarmPermissionHelper

/**
 * Every MutableState here is owned by the caller; this class only assigns values to them, and
 * resetting them after a dialog closes is left to the caller.
 */
internal class AppDrawerSheetContent(
    private val profiles: List<Profile>,
    private val currentProfileId: Long,
    private val inUseCountMap: Map<Long, Int>,
    private val context: Context,
    private val onProfileSelect: (Profile) -> Unit,
    private val onNavigateToUpcoming: () -> Unit,
    private val onNavigateToArchived: () -> Unit,
    private val contextMenuProfile: MutableState<Profile?>,
    private val profileForAlarm: MutableState<Profile?>,
    private val showPermissionDialog: MutableState<Boolean>,
    private val profileToEdit: MutableState<Profile?>,
    private val profileToDelete: MutableState<Profile?>,
    private val showCreateDialog: MutableState<Boolean>,
) {

    // Drawer sheet body; the scope is the ModalDrawerSheet's column scope
    @Composable
    fun invoke(scope: ColumnScope) {
        // The list gets weight(1f) inside this full-height column, so it takes only the height
        // left after the fixed entries below it; those entries stay visible while the profiles
        // scroll.
        Column(modifier = Modifier.fillMaxHeight()) {
                Spacer(Modifier.height(16.dp))

                // Scrollable profile list
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Items are keyed by profile id so each row keeps its own state when the list
                    // changes; LazyColumn rejects duplicate keys, so ids must be unique.
                    items(profiles, key = { it.id }) { profile ->
                        Box {
                            // A profile missing from inUseCountMap shows a count of 0. A long
                            // press stores this profile as the context menu target, which expands
                            // the menu below.
                            ProfileDrawerItem(
                                profile = profile,
                                isSelected = profile.id == currentProfileId,
                                inUseCount = inUseCountMap[profile.id] ?: 0,
                                onClick = { onProfileSelect(profile) },
                                onLongClick = { contextMenuProfile.value = profile }
                            )
                            // The Box anchors the menu to its row. A menu is open only when the
                            // stored profile's id matches this row, so if the state holds profile
                            // 7, only row 7's menu is open. Edit and delete just record the
                            // profile for the caller to act on.
                            ProfileContextMenu(
                                expanded = contextMenuProfile.value?.id == profile.id,
                                onDismiss = { contextMenuProfile.value = null },
                                profile = profile,
                                context = context,
                                isDefaultProfile = profile.isDefault,
                                onEdit = { profileToEdit.value = profile },
                                onDelete = { profileToDelete.value = profile },
                                onAddAlarm = {
                                    profileForAlarm.value = profile
                                    if (!AlarmPermissionHelper.canScheduleExactAlarms(context)) {
                                        // The profile is stored before the check runs, so it is
                                        // set even when permission is missing. In that case the
                                        // permission dialog flag is also raised, and the caller
                                        // can use the stored profile once permission is granted.
                                        showPermissionDialog.value = true
                                    }
                                }
                            )
                        }
                    }
                }

                // This divider separates the scrolling profiles from the fixed entries. The
                // entries below pass selected = false, so they never show as selected.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

                // Upcoming
                NavigationDrawerItem(
                    icon = {
                        Icon(
                            Icons.Default.CalendarMonth,
                            contentDescription = stringResource(R.string.upcoming_checks)
                        )
                    },
                    label = { Text(stringResource(R.string.upcoming_checks)) },
                    selected = false,
                    onClick = onNavigateToUpcoming,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )

                // Archived
                NavigationDrawerItem(
                    icon = {
                        Icon(
                            Icons.Default.Archive,
                            contentDescription = stringResource(R.string.archived_inventory)
                        )
                    },
                    label = { Text(stringResource(R.string.archived_inventory)) },
                    selected = false,
                    onClick = onNavigateToArchived,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )

                // This entry only raises showCreateDialog; the dialog itself is shown by the
                // caller.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

                // Add new inventory
                NavigationDrawerItem(
                    icon = {
                        Icon(
                            Icons.Default.Add,
                            contentDescription = stringResource(R.string.add_inventory),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    },
                    label = {
                        Text(
                            stringResource(R.string.new_inventory),
                            color = MaterialTheme.colorScheme.primary
                        )
                    },
                    selected = false,
                    onClick = { showCreateDialog.value = true },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
        }
    }
}
