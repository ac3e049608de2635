/*
 * Collects an item's name, location, optional schedule, profile and picture in one dialog and
 * returns them through onConfirm. All fields are local Compose state seeded from item on first
 * composition; the date picker and time picker are separate dialogs shown by flags, and they write
 * back into the same date, hour and minute state. The date is held as the local day's start and
 * the time apart from it, and only Save joins them into one timestamp. Picture state belongs to
 * the caller: the dialog only shows the pending, captured or stored image and reports the pending
 * path.
 */
package org.taltador.pocketcheck.ui.component

import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.Profile

/**
 * The add and edit item dialog. [item] is null to add. [onConfirm] gets the name, location, image
 * path (the pending one), profile id and scheduled time: the date at the chosen time, the date at
 * 00:00 without a time, null without a date. The camera, photo and profile parts show only where
 * the caller gives them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddItemDialog(
    item: Item?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String?, Long, Long?) -> Unit,
    onDelete: (Item) -> Unit = {},
    onCameraClick: (() -> Unit)? = null,
    capturedImageUri: Uri? = null,
    pendingImagePath: String? = null,
    onClearImage: (() -> Unit)? = null,
    isImageCleared: Boolean = false,
    allProfiles: List<Profile> = emptyList(),
    currentProfileId: Long = item?.profileId ?: 1L
) {
    // Used for image requests and for the device's 24-hour setting.
    val context = LocalContext.current
    // remember without keys seeds from item only once; a different item passed later does not
    // reset the fields.
    var name by remember { mutableStateOf(item?.name ?: "") }
    var location by remember { mutableStateOf(item?.location ?: "") }
    // The stored time read in the local zone; null for a new or unscheduled item.
    val scheduled = remember { item?.scheduledAt?.let { Calendar.getInstance().apply { timeInMillis = it } } }
    // Always a local day's start: an item due at 14:30 keeps that day's 00:00 here and 14 and 30
    // in the hour and minute below.
    val selectedDate = remember { mutableStateOf(scheduled?.let { startOfDay(it.timeInMillis) }) }
    // A stored time of exactly 00:00 reads as date only, matching Save, which writes 00:00 when no
    // time was picked.
    val hasTime = scheduled != null &&
        (scheduled.get(Calendar.HOUR_OF_DAY) != 0 || scheduled.get(Calendar.MINUTE) != 0)
    // Both null when there is no time, which the time button and picker treat as unset.
    val selectedHour = remember { mutableStateOf(if (hasTime) scheduled?.get(Calendar.HOUR_OF_DAY) else null) }
    val selectedMinute = remember { mutableStateOf(if (hasTime) scheduled?.get(Calendar.MINUTE) else null) }
    // An edited item keeps its own profile; a new one starts on currentProfileId.
    val selectedProfileId = remember { mutableStateOf<Long?>(item?.profileId ?: currentProfileId) }
    val profileDropdownExpanded = remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }

    // The picture on screen: a new capture first, else the stored one unless it was cleared.
    val image: Any? = pendingImagePath?.let { File(it) } ?: capturedImageUri
        ?: item?.imagePath?.takeUnless { isImageCleared }?.let { File(it) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (item == null) R.string.add_item else R.string.edit_item)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.item_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    label = { Text(stringResource(R.string.item_location)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The date button and, once a date exists, a button that clears it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { showDatePicker = true }) {
                        // Returns content that is invoked with the button's RowScope.
                        DateButtonContent(
                            selectedDate,
                            stringResource(R.string.date_today),
                            stringResource(R.string.date_tomorrow)
                        )(this)
                    }
                    // Clearing the date clears the time too, so no time is left without a day.
                    if (selectedDate.value != null) {
                        IconButton(onClick = {
                            selectedDate.value = null
                            selectedHour.value = null
                            selectedMinute.value = null
                        }) {
                            Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.clear_date))
                        }
                    }
                }
                // A time can be set without a date; the picker's OK then fills in today.
                OutlinedButton(onClick = { showTimePicker = true }) {
                    TimeButtonContent(context, selectedHour, selectedMinute)(this)
                }
                // The profile picker shows only when the caller supplies profiles; otherwise
                // selectedProfileId keeps its starting value.
                if (allProfiles.isNotEmpty()) {
                    ExposedDropdownMenuBox(
                        expanded = profileDropdownExpanded.value,
                        onExpandedChange = { profileDropdownExpanded.value = it }
                    ) {
                        // The first argument is null when the selected id is not among the
                        // profiles.
                        ProfileFieldContent(
                            allProfiles.find { it.id == selectedProfileId.value },
                            profileDropdownExpanded,
                            allProfiles,
                            selectedProfileId
                        )(this)
                    }
                }
                // The camera button shows only when the caller handles it, and the clear button
                // only when there is a picture and a handler.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onCameraClick != null) {
                        IconButton(onClick = onCameraClick) {
                            Icon(Icons.Default.CameraAlt, contentDescription = stringResource(R.string.take_photo))
                        }
                    }
                    if (image != null) {
                        // Both caches are off, so a file rewritten at the same path is read again
                        // rather than served from an earlier load.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(image)
                                .diskCachePolicy(CachePolicy.DISABLED)
                                .memoryCachePolicy(CachePolicy.DISABLED)
                                .build(),
                            contentDescription = stringResource(R.string.cd_item_image),
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                        if (onClearImage != null) {
                            IconButton(onClick = onClearImage) {
                                Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.clear_photo))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            // An item needs a name or a photo; a new photo counts once it is saved, so Save waits.
            TextButton(
                onClick = {
                    val scheduledAt = selectedDate.value?.let { date ->
                        Calendar.getInstance().apply {
                            // Starts from the date's local 00:00 and sets hour and minute: 14 and
                            // 30 give 14:30 that day, no time leaves 00:00, and without a date
                            // scheduledAt is null. Only pendingImagePath goes back to the caller;
                            // the stored path and the captured uri never do.
                            timeInMillis = date
                            set(Calendar.HOUR_OF_DAY, selectedHour.value ?: 0)
                            set(Calendar.MINUTE, selectedMinute.value ?: 0)
                        }.timeInMillis
                    }
                    onConfirm(name, location, pendingImagePath, selectedProfileId.value ?: currentProfileId, scheduledAt)
                },
                enabled = (name.isNotBlank() || image != null) && (capturedImageUri == null || pendingImagePath != null)
            ) {
                // With a blank name and only capturedImageUri set, Save stays off until
                // pendingImagePath arrives; with a name it is still off until then.
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            Row {
                if (item != null) {
                    // Shown only when editing; hands the item over and then closes the dialog
                    // itself.
                    TextButton(onClick = {
                        onDelete(item)
                        onDismiss()
                    }) {
                        Text(stringResource(R.string.delete))
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    )

    // Remembered inside the condition, so each opening gets fresh picker state seeded from the
    // current selection.
    if (showDatePicker) {
        // The picker works in UTC days; the dialog keeps the local day's start.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = selectedDate.value?.let(::localDayToUtc))
        // OK converts the picker's UTC midnight back to local midnight; with nothing picked the
        // date stays as it was.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { selectedDate.value = utcDayToLocal(it) }
                    showDatePicker = false
                }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.cancel)) }
            }
        ) {
            DatePicker(state = pickerState)
        }
    }

    if (showTimePicker) {
        // Opens at 09:00 when no time is set, in the device's 12- or 24-hour format.
        val timeState = rememberTimePickerState(
            initialHour = selectedHour.value ?: 9,
            initialMinute = selectedMinute.value ?: 0,
            is24Hour = DateFormat.is24HourFormat(context)
        )
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    selectedHour.value = timeState.hour
                    selectedMinute.value = timeState.minute
                    // A time needs a day: without one it is today's.
                    if (selectedDate.value == null) selectedDate.value = startOfDay(System.currentTimeMillis())
                    showTimePicker = false
                }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) { Text(stringResource(R.string.cancel)) }
            },
            text = { TimePicker(state = timeState) }
        )
    }
}

/**
 * Midnight at the start of the given moment's day in the default time zone.
 */
private fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * In a zone 9 hours ahead of UTC, local midnight is 15:00 UTC on the day before, so passing it
 * straight to the picker would select that day; the day's year, month and day are instead carried
 * over to UTC midnight.
 */
private fun localDayToUtc(localMillis: Long): Long {
    val local = Calendar.getInstance().apply { timeInMillis = localMillis }
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // clear() zeroes every field, so only the date set next counts.
        clear()
        set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}

private fun utcDayToLocal(utcMillis: Long): Long {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
    // The same carry in reverse: the UTC day's fields become local midnight of that day.
    return Calendar.getInstance().apply {
        clear()
        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}
