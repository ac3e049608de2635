/*
 * Shows the archived items as a list of cards, each offering restore and permanent delete. The
 * screen collects the view model's state flow and renders either an empty-state message or the
 * list. Both buttons only hand the item back to the view model, and the list changes when that
 * flow emits again. Back navigation is left to the caller through onNavigateBack.
 */
package org.taltador.pocketcheck.ui.screen.archived

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchivedItemsScreen(
    viewModel: ArchivedItemsViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Recomposes whenever the flow emits; before its first emission the view model supplies an
    // empty list, so the empty message can show briefly.
    val archivedItems by viewModel.archivedItems.collectAsState()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.archived_inventory)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { innerPadding ->
        if (archivedItems.isEmpty()) {
            // Centered inside the scaffold's padding so the message sits clear of the top bar.
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.empty_archived_list),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id lets a row that disappears after restore or delete drop out without
                // the other rows taking over its state.
                items(items = archivedItems, key = { it.id }) { item ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight gives the text column the row's leftover width, which
                            // pushes both buttons to the end, so long names wrap instead of
                            // squeezing the icons.
                            Column(modifier = Modifier.weight(1f)) {
                                // A blank name falls back to the no-name string, so the card never
                                // shows an empty title.
                                Text(
                                    text = item.name.ifBlank { stringResource(R.string.item_no_name) },
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // The location line is left out entirely when blank rather than
                                // drawn as an empty row.
                                if (item.location.isNotBlank()) {
                                    Text(text = item.location, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                            IconButton(onClick = { viewModel.unarchiveItem(item) }) {
                                Icon(Icons.Default.Unarchive, contentDescription = stringResource(R.string.restore))
                            }
                            // Deleting happens at once, with no confirmation, and goes through the
                            // view model, which also removes the item's image.
                            IconButton(onClick = { viewModel.deleteItem(item) }) {
                                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                            }
                        }
                    }
                }
            }
        }
    }
}
