/*
 * Renders one row of the profile list in the app drawer, with tap, long-press and alarm handling.
 * The class is built once with the list and shared MutableState holders, and invoke runs per index
 * inside a lazy list. A long press stores the row's profile in contextMenuProfile, which opens
 * that row's menu. Menu picks and the alarm button only write the chosen profile into the shared
 * holders and never edit, delete or schedule anything here. The top-level factories build the
 * click and gesture lambdas so invoke can remember them.
 */
package org.taltador.pocketcheck.ui.component

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.util.AlarmPermissionHelper

/** AppDrawer のプロファイル一覧 items(...) の各行コンテンツ。 */
internal class AppDrawerItemContent(
    private val items: List<Profile>,
    private val currentProfileId: Long,
    private val inUseCountMap: Map<Long, Int>,
    private val contextMenuProfile: MutableState<Profile?>,
    private val onProfileSelect: (Profile) -> Unit,
    private val context: Context,
    private val profileForAlarm: MutableState<Profile?>,
    private val showPermissionDialog: MutableState<Boolean>,
    private val profileToEdit: MutableState<Profile?>,
    private val profileToDelete: MutableState<Profile?>,
) {
    /**
     * Runs per index, and the index must lie within items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        val isCurrent = profile.id == currentProfileId
        // A profile absent from the map shows a count of 0.
        val inUseCount = inUseCountMap[profile.id] ?: 0

        // Keyed on profile, so a row recycled for another profile gets a handler that opens that
        // profile's menu, not the old one.
        val handler = remember(profile) { profileLongPressHandler(profile, contextMenuProfile) }

        // The profile is the pointerInput key, so the gesture detector restarts when the row's
        // profile changes. The Box also anchors the DropdownMenu to this row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(profile, handler)
        ) {
            // 通常のリストアイテム表示
            NavigationDrawerItem(
                label = { profileLabel(profile, inUseCount, context, profileForAlarm, showPermissionDialog) },
                selected = isCurrent,
                onClick = remember(onProfileSelect, profile) { profileSelectAction(onProfileSelect, profile) },
                modifier = Modifier.padding(horizontal = 12.dp),
                icon = if (isCurrent) {
                    { Icon(Icons.Default.Check, contentDescription = null) }
                } else null
            )

            // コンテキストメニュー
            DropdownMenu(
                expanded = contextMenuProfile.value == profile,
                onDismissRequest = remember { contextMenuDismiss(contextMenuProfile) }
            ) {
                // Edit is offered for every profile, the default one included.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.edit)) },
                    onClick = remember(profile) { profileEditAction(profile, profileToEdit, contextMenuProfile) }
                )
                // デフォルトプロファイルは削除不可
                if (!profile.isDefault) {
                    // Delete closes the menu and only stores the profile in profileToDelete; this
                    // row performs no deletion.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.delete)) },
                        onClick = remember(profile) { profileDeleteAction(profile, profileToDelete, contextMenuProfile) }
                    )
                }
            }
        }
    }
}

/** Long-press on a row opens that profile's context menu. */
internal fun profileLongPressHandler(
    profile: Profile,
    contextMenuProfile: MutableState<Profile?>
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onLongPress = { contextMenuProfile.value = profile })
}

/** The row's label: the name, the count of items in use, and the alarm button. */
@Composable
internal fun profileLabel(
    profile: Profile,
    inUseCount: Int,
    context: Context,
    profileForAlarm: MutableState<Profile?>,
    showPermissionDialog: MutableState<Boolean>
) {
    // Name, in-use count and alarm button sit on one line, centred vertically.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the name all spare width, which pushes the count and button to the end.
        Text(profile.name, modifier = Modifier.weight(1f))
        Text(inUseCount.toString())
        // The profile is stored for every click, whether or not the permission check passes. The
        // dialog flag is raised only when exact alarms cannot be scheduled.
        IconButton(onClick = {
            profileForAlarm.value = profile
            if (!AlarmPermissionHelper.canScheduleExactAlarms(context)) showPermissionDialog.value = true
        }) {
            Icon(Icons.Default.Alarm, contentDescription = stringResource(R.string.alarm))
        }
    }
}

internal fun profileSelectAction(onProfileSelect: (Profile) -> Unit, profile: Profile): () -> Unit =
    { onProfileSelect(profile) }

/**
 * Setting null closes the menu in every row, since each row's expanded flag compares this value
 * with its own profile using ==.
 */
internal fun contextMenuDismiss(contextMenuProfile: MutableState<Profile?>): () -> Unit =
    { contextMenuProfile.value = null }

/**
 * Closes the menu, then stores the profile in profileToEdit.
 */
internal fun profileEditAction(
    profile: Profile,
    profileToEdit: MutableState<Profile?>,
    contextMenuProfile: MutableState<Profile?>
): () -> Unit = {
    contextMenuProfile.value = null
    profileToEdit.value = profile
}

internal fun profileDeleteAction(
    profile: Profile,
    profileToDelete: MutableState<Profile?>,
    contextMenuProfile: MutableState<Profile?>
): () -> Unit = {
    contextMenuProfile.value = null
    profileToDelete.value = profile
}
