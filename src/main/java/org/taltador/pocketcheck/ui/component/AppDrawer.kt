/*
 * Builds the navigation drawer and the dialogs it opens. AppDrawer owns small pieces of state (the
 * profile whose menu, rename, delete or alarm dialog is open, and flags for the create and
 * permission dialogs), hands them to the sheet content, and draws each dialog while its state is
 * set; confirming calls the matching callback and clears that state. The rest are the pieces: rows
 * that select on tap and open a menu on long-press, the menu itself, one name prompt shared by
 * create and rename, and the weekly alarm editor, whose weekdays are a seven-bit mask.
 */
package org.taltador.pocketcheck.ui.component

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormatSymbols
import java.util.Calendar
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.data.model.ProfileItemCount

/**
 * The navigation drawer: the profiles with their counts of items in use, the upcoming and
 * archived links, a new profile, and the dialogs that the profiles' menus open.
 */
@Composable
fun AppDrawer(
    profiles: List<Profile>,
    currentProfileId: Long,
    inUseCountByProfile: List<ProfileItemCount>,
    onProfileSelected: (Profile) -> Unit,
    onCreateProfileClick: (String) -> Unit,
    onRenameProfileClick: (Profile, String) -> Unit,
    onDeleteProfileClick: (Profile) -> Unit,
    onUpdateProfileAlarm: (Profile, Boolean, Int, Int, Int) -> Unit,
    onOpenExactAlarmSettings: () -> Unit,
    onUpcomingClick: () -> Unit,
    onArchivedClick: () -> Unit
) {
    // Passed to the sheet content together with the state holders.
    val context = LocalContext.current
    // A non-null profile or a true flag means that menu or dialog is open; the dialogs below read
    // these holders and clear them on close.
    val contextMenuProfile = remember { mutableStateOf<Profile?>(null) }
    val profileForAlarm = remember { mutableStateOf<Profile?>(null) }
    val showPermissionDialog = remember { mutableStateOf(false) }
    val profileToEdit = remember { mutableStateOf<Profile?>(null) }
    val profileToDelete = remember { mutableStateOf<Profile?>(null) }
    val showCreateDialog = remember { mutableStateOf(false) }

    ModalDrawerSheet {
        // The counts become a lookup by profile id; the query groups by profile, so ids are
        // unique, and a profile with nothing in use has no key. invoke(this) runs the content in
        // the sheet's ColumnScope.
        AppDrawerSheetContent(
            profiles = profiles,
            currentProfileId = currentProfileId,
            inUseCountMap = inUseCountByProfile.associate { it.profileId to it.count },
            context = context,
            onProfileSelect = onProfileSelected,
            onNavigateToUpcoming = onUpcomingClick,
            onNavigateToArchived = onArchivedClick,
            contextMenuProfile = contextMenuProfile,
            profileForAlarm = profileForAlarm,
            showPermissionDialog = showPermissionDialog,
            profileToEdit = profileToEdit,
            profileToDelete = profileToDelete,
            showCreateDialog = showCreateDialog
        ).invoke(this)
    }

    // Passes the trimmed name up and then closes.
    if (showCreateDialog.value) {
        ProfileNameDialog(
            title = stringResource(R.string.new_inventory),
            initialName = "",
            confirmText = stringResource(R.string.create),
            onConfirm = { name ->
                onCreateProfileClick(name)
                showCreateDialog.value = false
            },
            onDismiss = { showCreateDialog.value = false }
        )
    }

    // The dialog leaves composition when profileToEdit is cleared, so its remembered name is
    // seeded anew for the next profile.
    profileToEdit.value?.let { profile ->
        ProfileNameDialog(
            title = stringResource(R.string.rename_profile),
            initialName = profile.name,
            confirmText = stringResource(R.string.save),
            onConfirm = { name ->
                onRenameProfileClick(profile, name)
                profileToEdit.value = null
            },
            onDismiss = { profileToEdit.value = null }
        )
    }

    // The callback runs before the dialog closes, and the message names the profile.
    profileToDelete.value?.let { profile ->
        AlertDialog(
            onDismissRequest = { profileToDelete.value = null },
            title = { Text(stringResource(R.string.delete_profile)) },
            text = { Text(stringResource(R.string.delete_profile_confirm, profile.name)) },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteProfileClick(profile)
                    profileToDelete.value = null
                }) {
                    // Drawn in the theme's error color to mark the deletion.
                    Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { profileToDelete.value = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    // The alarm dialog waits behind the permission dialog, for when the user comes back from the
    // settings.
    if (showPermissionDialog.value) {
        // Open settings hides only this dialog and keeps profileForAlarm, so the alarm dialog
        // shows on the next composition; dismissing or Cancel clears both and drops the alarm
        // edit.
        AlertDialog(
            onDismissRequest = {
                showPermissionDialog.value = false
                profileForAlarm.value = null
            },
            title = { Text(stringResource(R.string.exact_alarm_permission_title)) },
            text = { Text(stringResource(R.string.exact_alarm_permission_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showPermissionDialog.value = false
                    onOpenExactAlarmSettings()
                }) {
                    Text(stringResource(R.string.open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPermissionDialog.value = false
                    profileForAlarm.value = null
                }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    } else {
        // Each confirm or dismiss clears profileForAlarm, which removes the dialog.
        profileForAlarm.value?.let { profile ->
            ProfileAlarmDialog(
                profile = profile,
                onConfirm = { enabled, hour, minute, days ->
                    onUpdateProfileAlarm(profile, enabled, hour, minute, days)
                    profileForAlarm.value = null
                },
                onDismiss = { profileForAlarm.value = null }
            )
        }
    }
}

/** A drawer row: tap selects the profile, long-press opens its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ProfileDrawerItem(
    profile: Profile,
    isSelected: Boolean,
    inUseCount: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Order matters: the outer padding leaves a 12dp margin outside the pill, clip and then
    // background paint the rounded highlight, the click area is the clipped pill, and the inner
    // padding spaces the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(CircleShape)
            .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The check and its spacer appear only on the selected row, so that row's name starts
        // further right.
        if (isSelected) {
            Icon(Icons.Default.Check, contentDescription = null)
            Spacer(Modifier.width(12.dp))
        }
        // The name takes the free width, pushing the count to the end.
        Text(profile.name, modifier = Modifier.weight(1f))
        // The count is shown as given, 0 included.
        Text(inUseCount.toString(), style = MaterialTheme.typography.labelLarge)
    }
}

/** A profile's menu: edit, delete (never for the default profile) and alarm. */
@Composable
internal fun ProfileContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    profile: Profile,
    context: Context,
    isDefaultProfile: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onAddAlarm: () -> Unit
) {
    // Each entry closes the menu before running its action.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.edit)) },
            onClick = {
                onDismiss()
                onEdit()
            }
        )
        // The delete entry is left out when the caller marks the profile as the default.
        if (!isDefaultProfile) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.delete)) },
                onClick = {
                    onDismiss()
                    onDelete()
                }
            )
        }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.alarm)) },
            onClick = {
                onDismiss()
                onAddAlarm()
            }
        )
    }
}

/** Asks for a profile name; a blank one cannot be confirmed, and the name is trimmed. */
@Composable
private fun ProfileNameDialog(
    title: String,
    initialName: String,
    confirmText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded once from initialName while the dialog stays in composition.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.profile_name)) },
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) {
                // Confirm needs a non-blank name and passes it trimmed: "  Home " gives "Home",
                // while "   " keeps the button off.
                ProfileNameDialogConfirmText(confirmText).invoke(this)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/** The weekly alarm: on or off, a time, and weekdays as bits (bit 0 Sunday to bit 6 Saturday). */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ProfileAlarmDialog(
    profile: Profile,
    onConfirm: (Boolean, Int, Int, Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded from the profile once; changes stay local until Save.
    var enabled by remember { mutableStateOf(profile.alarmEnabled) }
    var days by remember { mutableIntStateOf(profile.alarmDays) }
    // Always 24-hour entry, independent of the device setting.
    val timeState = rememberTimePickerState(initialHour = profile.alarmHour, initialMinute = profile.alarmMinute, is24Hour = true)
    // shortWeekdays is indexed by Calendar day constants (SUNDAY 1 to SATURDAY 7, index 0 unused),
    // so bit n maps to Calendar.SUNDAY + n.
    val dayNames = remember { DateFormatSymbols.getInstance().shortWeekdays }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.profile_alarm_title) + ": " + profile.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.alarm_enabled), modifier = Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                TimeInput(state = timeState)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (bit in 0..6) {
                        // Monday is bit 1, mask 2; Monday and Friday together give 2 or 32 = 34.
                        val mask = 1 shl bit
                        // selected reads (days and mask) != 0, since the infix and binds tighter
                        // than !=; a tap flips only that bit with xor.
                        FilterChip(
                            selected = days and mask != 0,
                            onClick = { days = days xor mask },
                            label = { Text(dayNames[Calendar.SUNDAY + bit]) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(enabled, timeState.hour, timeState.minute, days) }) {
                // Save sends the switch, the hour from 0 to 23, the minute and the mask as they
                // stand.
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
