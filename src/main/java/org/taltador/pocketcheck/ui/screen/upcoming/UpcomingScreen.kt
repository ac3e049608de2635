/*
 * Shows the upcoming items as cards in a list grouped under date headers, with an edit dialog and
 * a switch on each card. The view model's upcomingItems are collected and grouped by a label from
 * getDateGroup, and each group becomes one header row followed by its cards. Flipping a card's
 * switch calls toggleUsageStatus. A long press stores the item in editingItem, which shows
 * AddItemDialog. Confirming calls updateItem and deleting calls deleteItem, and either one clears
 * editingItem so the dialog closes. formatTime adds a time line to a card unless the time is
 * exactly midnight.
 */
package org.taltador.pocketcheck.ui.screen.upcoming

import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.ui.component.AddItemDialog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpcomingScreen(
    viewModel: UpcomingViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState without an initial value only exists for StateFlow, so the list always has a
    // current value, starting with the flow's value.
    val upcomingItems by viewModel.upcomingItems.collectAsState()
    // A non-null value here is what shows the edit dialog at the bottom of this function. Setting
    // it back to null closes the dialog.
    var editingItem by remember { mutableStateOf<Item?>(null) }
    // The labels are read here because stringResource is composable and can't be called inside the
    // remember block or from getDateGroup.
    val todayLabel = stringResource(R.string.date_today)
    val tomorrowLabel = stringResource(R.string.date_tomorrow)

    // Group items by date for display
    val groupedItems = remember(upcomingItems) {
        // groupBy keeps each label in the order it first appears in the list. If the list is
        // [tomorrow A, today B, tomorrow C], Tomorrow with A and C is shown before Today with B.
        // Items with no scheduledAt get the key "" and filterKeys drops them. The grouping only
        // runs again when upcomingItems changes.
        upcomingItems.groupBy { item ->
            item.scheduledAt?.let { getDateGroup(it, todayLabel, tomorrowLabel) } ?: ""
        }.filterKeys { it.isNotEmpty() }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_upcoming_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { innerPadding ->
        if (upcomingItems.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.empty_upcoming_list),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each group adds one header row with no key, then one card per item keyed by id.
                // LazyColumn needs keys to be unique, so ids must be unique across all groups.
                groupedItems.forEach { (dateGroup, items) ->
                    item {
                        DateSectionHeader(label = dateGroup)
                    }
                    items(
                        items = items,
                        key = { it.id }
                    ) { item ->
                        UpcomingItemCard(
                            item = item,
                            onToggleUsage = remember(viewModel, item) { { viewModel.toggleUsageStatus(item) } },
                            onLongClick = remember(item) { { editingItem = item } }
                        )
                    }
                }
            }
        }
    }

    // Edit dialog
    editingItem?.let { item ->
        AddItemDialog(
            item = item,
            onDismiss = { editingItem = null },
            onConfirm = { name, location, imagePath, _, scheduledAtMillis ->
                editingItem?.let { currentItem ->
                    viewModel.updateItem(
                        item = currentItem,
                        name = name,
                        location = location,
                        imagePath = imagePath,
                        scheduledAt = scheduledAtMillis
                    )
                }
                editingItem = null
            },
            onDelete = { item ->
                viewModel.deleteItem(item)
                editingItem = null
            }
        )
    }
}

/**
 * Draws a group label in bold primary color, with vertical padding that sets it apart from the
 * cards below.
 */
@Composable
private fun DateSectionHeader(
    label: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = label,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(vertical = 8.dp)
    )
}

/**
 * Builds one card showing an optional thumbnail, a name, a location and a time, with a usage
 * switch on the right. Colors depend on whether the item is in use or overdue.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun UpcomingItemCard(
    item: Item,
    onToggleUsage: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Compared against the clock when the card composes, so a card only becomes overdue on a later
    // recomposition. Example: a time one second in the past counts as overdue.
    val isOverdue = item.scheduledAt != null && item.scheduledAt < System.currentTimeMillis()

    // Color scheme based on usage status
    val containerColor = when {
        // In-use wins over overdue, so an overdue item that is in use still gets the primary
        // container color.
        item.isInUse -> MaterialTheme.colorScheme.primaryContainer
        isOverdue -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        else -> MaterialTheme.colorScheme.surface
    }
    val textColor = when {
        item.isInUse -> MaterialTheme.colorScheme.onPrimaryContainer
        isOverdue -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        else -> MaterialTheme.colorScheme.onSurface
    }

    // The tap handler is empty, so only a long press does anything on the card. The switch handles
    // its own taps.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { },
                onLongClick = onLongClick
            ),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thumbnail (if exists)
            item.imagePath?.let { imagePath ->
                if (imagePath.isNotBlank()) {
                    // Both caches are off, so Coil reads the file from disk on each load instead
                    // of serving a cached bitmap for that path.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(File(imagePath))
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .build()
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = if (item.name.isNotBlank()) item.name else stringResource(R.string.cd_item_image),
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // The spacer is only added with a thumbnail, so text sits flush left when
                    // there is no image.
                    Spacer(modifier = Modifier.width(12.dp))
                }
            }

            // Text content
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The placeholder name only shows when an image exists. An item with neither a
                // name nor an image shows no title line.
                if (item.name.isNotBlank()) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = textColor
                    )
                } else if (!item.imagePath.isNullOrBlank()) {
                    Text(
                        text = stringResource(R.string.item_no_name),
                        style = MaterialTheme.typography.titleMedium,
                        color = textColor.copy(alpha = 0.5f)
                    )
                }
                if (item.location.isNotBlank()) {
                    Text(
                        text = item.location,
                        style = MaterialTheme.typography.bodyMedium,
                        color = textColor.copy(alpha = 0.7f)
                    )
                }
                // Display time if it's set
                item.scheduledAt?.let { scheduledAt ->
                    val timeStr = formatTime(
                        millis = scheduledAt,
                        is24Hour = DateFormat.is24HourFormat(context)
                    )
                    // An empty string means the time is midnight, so the line is skipped.
                    if (timeStr.isNotEmpty()) {
                        Text(
                            text = timeStr,
                            style = MaterialTheme.typography.bodySmall,
                            color = textColor.copy(alpha = 0.6f)
                        )
                    }
                }
            }
            // The new checked value is ignored and the callback toggles the item instead. The
            // switch shows item.isInUse until an updated list arrives.
            Switch(
                checked = item.isInUse,
                onCheckedChange = { onToggleUsage() }
            )
        }
    }
}

/**
 * Get date group label (Today/Tomorrow/Date)
 */
private fun getDateGroup(millis: Long, todayLabel: String, tomorrowLabel: String): String {
    // Finds the label by comparing the target's year and day-of-year with today and with tomorrow
    // in the default time zone. If neither matches, it formats a short date.
    val date = Date(millis)
    val targetCal = Calendar.getInstance().apply { time = date }
    val todayCal = Calendar.getInstance()
    // Adding one day to DAY_OF_YEAR rolls over the year, so on Dec 31 tomorrow becomes Jan 1 of
    // the next year. isSameDay compares both fields, so that case still matches.
    val tomorrowCal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }

    fun isSameDay(cal1: Calendar, cal2: Calendar) =
        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
        cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)

    return when {
        isSameDay(targetCal, todayCal) -> todayLabel
        isSameDay(targetCal, tomorrowCal) -> tomorrowLabel
        // Dates in the current year leave out the year, using the locale's month-day pattern. Any
        // other date, past years included, uses a pattern with the year.
        targetCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) ->
            SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "Md"),
                Locale.getDefault()
            ).format(date)
        else ->
            SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMd"),
                Locale.getDefault()
            ).format(date)
    }
}

/**
 * Format time (respects system 12/24 hour setting)
 * Returns empty string if time is 00:00 (date-only)
 */
private fun formatTime(millis: Long, is24Hour: Boolean): String {
    // Reads the hour and minute in the default time zone. Midnight counts as date-only, so an item
    // set for exactly 00:00 shows no time.
    val cal = Calendar.getInstance().apply { timeInMillis = millis }
    val hour = cal.get(Calendar.HOUR_OF_DAY)
    val minute = cal.get(Calendar.MINUTE)
    if (hour == 0 && minute == 0) return ""
    // The 24-hour pattern has no leading zero, so 9:05 shows as "9:05" and 13:05 as "13:05".
    // Otherwise the locale's best 12-hour pattern is used, so 13:05 in US English shows as "1:05
    // PM".
    val pattern = if (is24Hour) "H:mm" else DateFormat.getBestDateTimePattern(Locale.getDefault(), "hm")
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
