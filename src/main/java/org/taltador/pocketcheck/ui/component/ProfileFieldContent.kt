/*
 * Builds the body of an exposed dropdown for choosing a profile: a read-only text field that
 * anchors the menu, and a menu listing the profiles. The expanded flag and the selected id are
 * mutable states shared with the caller and passed on to ProfileMenuItems, so the menu items can
 * change the selection and close the menu.
 */
package org.taltador.pocketcheck.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Profile

/**
 * プロファイル選択ドロップダウンの内容。
 * 読み取り専用のテキストフィールドと、プロファイル一覧のメニューを表示する。
 */
internal class ProfileFieldContent(
    private val selectedProfile: Profile?,
    private val profileDropdownExpanded: MutableState<Boolean>,
    private val profiles: List<Profile>,
    private val selectedProfileId: MutableState<Long?>
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // menuAnchor and ExposedDropdownMenu are members of the dropdown box scope, so the body
        // runs with the passed scope as receiver.
        with(scope) {
        OutlinedTextField(
            value = selectedProfile?.name ?: "",
            onValueChange = { },
            readOnly = true,
            label = { Text(stringResource(R.string.common_profile)) },
            trailingIcon = { ProfileDropdownIcon(profileDropdownExpanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor()
        )

        ExposedDropdownMenu(
            expanded = profileDropdownExpanded.value,
            onDismissRequest = { profileDropdownExpanded.value = false }
        ) {
            ProfileMenuItems(
                profiles = profiles,
                selectedProfileId = selectedProfileId,
                isExpanded = profileDropdownExpanded
            )
        }
        }
    }
}
