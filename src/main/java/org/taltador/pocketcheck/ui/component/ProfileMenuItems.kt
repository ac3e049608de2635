/*
 * Builds the pieces of the profile picker's dropdown. Both are driven by MutableState objects that
 * the caller owns and shares with the menu, so reading or writing them recomposes the field and
 * opens or closes the menu.
 */
package org.taltador.pocketcheck.ui.component

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.taltador.pocketcheck.data.model.Profile

/** The profile field's arrow, turned by the menu's state. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProfileDropdownIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}

/** One entry a profile; choosing one selects it and closes the menu. */
@Composable
internal fun ProfileMenuItems(
    profiles: List<Profile>,
    selectedProfileId: MutableState<Long?>,
    isExpanded: MutableState<Boolean>
) {
    // An empty profile list yields a menu with no entries; a click writes the profile's id and
    // then collapses the menu.
    profiles.forEach { profile ->
        DropdownMenuItem(
            text = { Text(profile.name) },
            onClick = {
                selectedProfileId.value = profile.id
                isExpanded.value = false
            }
        )
    }
}
