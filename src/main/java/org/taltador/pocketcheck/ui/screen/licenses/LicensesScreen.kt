/*
 * Lists the open-source libraries bundled with the app and the licence each is under, as a static,
 * scrollable list behind a top bar with a back button. The data is a fixed list of label and
 * licence pairs defined here, so adding a library means adding a pair to it.
 */
package org.taltador.pocketcheck.ui.screen.licenses

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R

/**
 * Every entry currently shares this one licence text; a library under another licence needs its
 * own string.
 */
private const val APACHE_2 = "Apache License, Version 2.0 (https://www.apache.org/licenses/LICENSE-2.0)"

/** The libraries the app ships, with their licences. */
private val libraries = listOf(
    "AndroidX: Activity, Core, Lifecycle, Navigation, Room, DataStore" to APACHE_2,
    "Jetpack Compose: UI, Foundation, Material 3, Material Icons" to APACHE_2,
    "Kotlin standard library" to APACHE_2,
    "kotlinx.coroutines, kotlinx.serialization, kotlinx.atomicfu" to APACHE_2,
    "Guava ListenableFuture (com.google.guava:listenablefuture)" to APACHE_2,
    "Coil (io.coil-kt)" to APACHE_2,
    "OkHttp, Okio (Square)" to APACHE_2,
    "Accompanist Drawable Painter" to APACHE_2,
    "Reorderable (sh.calvin.reorderable)" to APACHE_2
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicensesScreen(onNavigateBack: () -> Unit, modifier: Modifier = Modifier) {
    // The list fills the scaffold's body and is offset by its inner padding, so the first entry is
    // not hidden under the top bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.licenses)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // Each pair is destructured into its label for the headline and its licence for the
            // supporting line.
            items(libraries) { (name, license) ->
                ListItem(headlineContent = { Text(name) }, supportingContent = { Text(license) })
                // A divider follows every entry, the last one included.
                HorizontalDivider()
            }
        }
    }
}
