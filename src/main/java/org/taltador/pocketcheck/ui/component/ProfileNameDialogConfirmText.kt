/*
 * Holds a fixed confirm label and renders it as plain text inside the dialog's confirm button.
 */
package org.taltador.pocketcheck.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileNameDialogConfirmText(
    private val confirmText: String,
) {

    // Content of the dialog's confirm TextButton
    @Composable
    fun invoke(scope: RowScope) {
            Text(confirmText)
    }
}
