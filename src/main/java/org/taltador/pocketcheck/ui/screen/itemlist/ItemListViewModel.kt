/*
 * Backs the item list screen by holding the selected profile id and deriving the profile list,
 * per-profile in-use counts, the selected profile and its items from repository flows. The
 * selected id feeds `items` and `currentProfile` through flatMapLatest, so changing it swaps the
 * underlying queries. On creation it restores the last selected profile from settings and clears
 * the loading flag once that profile's first item list arrives. An add or edit dialog session
 * starts with showAddDialog or showEditDialog, collects a captured image as a pending file path,
 * and ends through addItem, updateItem or dismissDialog. A pending file is deleted unless it is
 * saved with an item, and each profile change is written back to settings.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.data.local.SettingsDataStore
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.data.model.ProfileItemCount
import org.taltador.pocketcheck.data.repository.ItemRepository
import org.taltador.pocketcheck.data.repository.ProfileRepository
import org.taltador.pocketcheck.service.ProfileAlarmScheduler
import org.taltador.pocketcheck.util.ImageUtils

class ItemListViewModel(
    private val itemRepository: ItemRepository,
    private val profileRepository: ProfileRepository,
    private val settingsDataStore: SettingsDataStore
) : ViewModel() {

    // Loading state (true until first data is loaded)
    private val _isLoading = MutableStateFlow(true)
    /**
     * Only the init block sets this to false, so later profile switches never show the loading
     * state again.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Current profile ID (starts at the default profile, restored from settings)
    private val _currentProfileId = MutableStateFlow(1L)
    /**
     * Until init restores the saved id, `items` and `currentProfile` already query profile 1.
     */
    val currentProfileId: StateFlow<Long> = _currentProfileId.asStateFlow()

    // All profiles
    val allProfiles: StateFlow<List<Profile>> = profileRepository.allProfiles
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // Usage counts by profile
    val inUseCountByProfile: StateFlow<List<ProfileItemCount>> = itemRepository.inUseCountByProfile
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // Items for current profile
    @OptIn(ExperimentalCoroutinesApi::class)
    val items: StateFlow<List<Item>> = _currentProfileId
        .flatMapLatest { profileId ->
            itemRepository.getItemsByProfile(profileId)
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * The saved id is read once; if that profile no longer exists it falls back to 1, so a stored
     * id of 4 for a deleted profile selects profile 1.
     */
    init {
        viewModelScope.launch {
            // Restore last selected profile, falling back to the default profile
            val lastProfileId = settingsDataStore.lastSelectedProfileId.first()
            val targetProfileId = if (profileRepository.getProfileById(lastProfileId) != null) {
                lastProfileId
            } else {
                1L
            }
            _currentProfileId.value = targetProfileId
            // Wait for first items emission
            itemRepository.getItemsByProfile(targetProfileId).first()
            _isLoading.value = false
        }
    }

    // Current profile info
    @OptIn(ExperimentalCoroutinesApi::class)
    val currentProfile: StateFlow<Profile?> = _currentProfileId
        .flatMapLatest { profileId ->
            profileRepository.getProfileByIdFlow(profileId)
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    // Dialog state
    private val _showAddDialog = MutableStateFlow(false)
    val showAddDialog: StateFlow<Boolean> = _showAddDialog.asStateFlow()

    /**
     * Null means the dialog adds a new item; non-null means it edits this item.
     */
    private val _editingItem = MutableStateFlow<Item?>(null)
    val editingItem: StateFlow<Item?> = _editingItem.asStateFlow()

    // Image capture state
    private val _capturedImageUri = MutableStateFlow<Uri?>(null)
    /**
     * URI of the capture in progress, while `pendingImagePath` is the saved file that the dialog
     * owns until it is stored with an item or discarded.
     */
    val capturedImageUri: StateFlow<Uri?> = _capturedImageUri.asStateFlow()

    private val _pendingImagePath = MutableStateFlow<String?>(null)
    val pendingImagePath: StateFlow<String?> = _pendingImagePath.asStateFlow()

    // Image cleared flag (for editing existing item)
    private val _isImageCleared = MutableStateFlow(false)
    /**
     * Set by clearImage and read by updateItem to decide whether the stored item's image file is
     * deleted.
     */
    val isImageCleared: StateFlow<Boolean> = _isImageCleared.asStateFlow()

    // Delete confirmation dialog state
    private val _itemToDelete = MutableStateFlow<Item?>(null)
    val itemToDelete: StateFlow<Item?> = _itemToDelete.asStateFlow()

    /**
     * The id changes synchronously so the lists switch at once, and only the settings write runs
     * in the coroutine.
     */
    fun switchProfile(profileId: Long) {
        _currentProfileId.value = profileId
        viewModelScope.launch {
            settingsDataStore.updateLastSelectedProfileId(profileId)
        }
    }

    /**
     * The profile is selected only after insert returns, because the new id comes from the
     * inserted row.
     */
    fun createProfile(name: String) {
        viewModelScope.launch {
            val newProfile = profileRepository.insert(name)
            _currentProfileId.value = newProfile.id
            settingsDataStore.updateLastSelectedProfileId(newProfile.id)
        }
    }

    fun renameProfile(profile: Profile, newName: String) {
        viewModelScope.launch {
            profileRepository.update(profile.copy(name = newName))
        }
    }

    /**
     * The selection moves to profile 1 before the row is deleted, so the derived flows stop
     * following the removed profile.
     */
    fun deleteProfile(profile: Profile) {
        viewModelScope.launch {
            // If deleting current profile, switch to default
            if (_currentProfileId.value == profile.id) {
                _currentProfileId.value = 1L
                settingsDataStore.updateLastSelectedProfileId(1L)
            }
            profileRepository.delete(profile)
        }
    }

    /**
     * The database write is keyed by id, and the copied profile hands the scheduler the new alarm
     * values without reading them back.
     */
    fun updateProfileAlarm(context: Context, profile: Profile, enabled: Boolean, hour: Int, minute: Int, days: Int) {
        viewModelScope.launch {
            profileRepository.updateAlarm(profile.id, enabled, hour, minute, days)
            val updatedProfile = profile.copy(
                alarmEnabled = enabled,
                alarmHour = hour,
                alarmMinute = minute,
                alarmDays = days
            )
            val scheduler = ProfileAlarmScheduler(context)
            scheduler.scheduleAlarm(updatedProfile)
        }
    }

    /**
     * Both dialog entry points reset the capture fields so nothing from an earlier session carries
     * over.
     */
    fun showAddDialog() {
        _editingItem.value = null
        _capturedImageUri.value = null
        _pendingImagePath.value = null
        _isImageCleared.value = false
        _showAddDialog.value = true
    }

    fun showEditDialog(item: Item) {
        _editingItem.value = item
        _capturedImageUri.value = null
        _pendingImagePath.value = null
        _isImageCleared.value = false
        _showAddDialog.value = true
    }

    /**
     * The pending file was never attached to an item, so it is deleted before the state is reset.
     */
    fun dismissDialog() {
        _pendingImagePath.value?.let { ImageUtils.deleteImage(it) }
        _showAddDialog.value = false
        _editingItem.value = null
        _capturedImageUri.value = null
        _pendingImagePath.value = null
        _isImageCleared.value = false
    }

    /**
     * While the dialog is open, passing null here deletes the existing pending file.
     */
    fun setCapturedImageUri(uri: Uri?) {
        // A new capture replaces the pending one, so no earlier photo is saved while it is processed.
        setPendingImagePath(null)
        _capturedImageUri.value = uri
    }

    /**
     * With the dialog open, pending "a" and a new path "b", file "a" is deleted and "b" becomes
     * pending; passing null removes the old file and leaves the cleared flag as it is.
     */
    fun setPendingImagePath(path: String?) {
        // A capture saved after the dialog has closed belongs to no item.
        if (!_showAddDialog.value) {
            ImageUtils.deleteImage(path)
            return
        }
        _pendingImagePath.value?.let { ImageUtils.deleteImage(it) }
        _pendingImagePath.value = path
        // Reset cleared flag when new image is set
        if (path != null) {
            _isImageCleared.value = false
        }
    }

    /**
     * Only the unsaved pending file is deleted here; the stored item's own image is handled later
     * by updateItem through the cleared flag.
     */
    fun clearImage() {
        _pendingImagePath.value?.let { ImageUtils.deleteImage(it) }
        _pendingImagePath.value = null
        _capturedImageUri.value = null
        _isImageCleared.value = true
    }

    /**
     * The profileId default is read when the call is made, and new items start as in use.
     */
    fun addItem(name: String, location: String, imagePath: String?, profileId: Long = _currentProfileId.value, scheduledAt: Long? = null) {
        viewModelScope.launch {
            val item = Item(
                name = name,
                location = location,
                isInUse = true,
                imagePath = imagePath,
                profileId = profileId,
                scheduledAt = scheduledAt
            )
            itemRepository.insert(item)
            // After the insert the file belongs to the item, so the pending path is dropped before
            // any later cleanup could delete it.
            _pendingImagePath.value = null
            dismissDialogWithoutCleanup()
        }
    }

    /**
     * With a stored "old" image: cleared and no new path deletes "old" and stores null; a
     * different new path deletes "old" and stores the new one; not cleared and no new path keeps
     * "old".
     */
    fun updateItem(item: Item, name: String, location: String, newImagePath: String?, profileId: Long = item.profileId, scheduledAt: Long? = item.scheduledAt) {
        viewModelScope.launch {
            // Handle image update/deletion
            val finalImagePath = when {
                _isImageCleared.value && newImagePath == null -> {
                    // User explicitly cleared the image
                    ImageUtils.deleteImage(item.imagePath)
                    null
                }
                newImagePath != null && newImagePath != item.imagePath -> {
                    // User selected a new image
                    ImageUtils.deleteImage(item.imagePath)
                    newImagePath
                }
                _isImageCleared.value -> {
                    // Image was cleared
                    ImageUtils.deleteImage(item.imagePath)
                    newImagePath
                }
                else -> newImagePath ?: item.imagePath
            }

            val updatedItem = item.copy(
                name = name,
                location = location,
                imagePath = finalImagePath,
                profileId = profileId,
                scheduledAt = scheduledAt
            )
            itemRepository.update(updatedItem)
            _pendingImagePath.value = null
            dismissDialogWithoutCleanup()
        }
    }

    /**
     * Resets the same fields as dismissDialog but keeps the image file, because after a save that
     * path belongs to the stored item.
     */
    private fun dismissDialogWithoutCleanup() {
        _showAddDialog.value = false
        _editingItem.value = null
        _capturedImageUri.value = null
        _pendingImagePath.value = null
        _isImageCleared.value = false
    }

    /**
     * The image file is deleted before the row is removed.
     */
    fun deleteItem(item: Item) {
        viewModelScope.launch {
            // Delete associated image
            ImageUtils.deleteImage(item.imagePath)
            itemRepository.delete(item)
        }
    }

    fun toggleUsageStatus(item: Item) {
        viewModelScope.launch {
            itemRepository.toggleUsageStatus(item)
        }
    }

    /**
     * Works on a snapshot of the current profile's list and writes the full id order; [A,B,C]
     * moved from 0 to 2 gives [B,C,A]. When the list is empty, as before the first emission, every
     * index is out of range and nothing is written.
     */
    fun reorderItems(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            val currentItems = items.value.toMutableList()
            if (fromIndex in currentItems.indices && toIndex in currentItems.indices) {
                val item = currentItems.removeAt(fromIndex)
                currentItems.add(toIndex, item)
                val itemIds = currentItems.map { it.id }
                itemRepository.reorderItems(itemIds)
            }
        }
    }

    fun archiveItem(item: Item) {
        viewModelScope.launch {
            itemRepository.archiveItem(item)
        }
    }

    fun updateItemScheduledAt(item: Item, scheduledAt: Long?) {
        viewModelScope.launch {
            itemRepository.updateScheduledAt(item.id, scheduledAt)
        }
    }

    /**
     * Uses the profile that is selected at call time.
     */
    fun enableAllItems() {
        viewModelScope.launch {
            itemRepository.enableAllItems(_currentProfileId.value)
        }
    }

    fun showDeleteConfirmation(item: Item) {
        _itemToDelete.value = item
    }

    fun dismissDeleteConfirmation() {
        _itemToDelete.value = null
    }

    /**
     * The request is cleared right away, before the delete coroutine runs, and nothing happens
     * when no item is pending.
     */
    fun confirmDelete() {
        _itemToDelete.value?.let { item ->
            deleteItem(item)
            _itemToDelete.value = null
        }
    }

    companion object {
        fun factory(
            itemRepository: ItemRepository,
            profileRepository: ProfileRepository,
            settingsDataStore: SettingsDataStore
        ): ViewModelProvider.Factory {
            // The factory ignores modelClass and builds an ItemListViewModel for any requested
            // class, so the cast is unchecked.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ItemListViewModel(itemRepository, profileRepository, settingsDataStore) as T
                }
            }
        }
    }
}
