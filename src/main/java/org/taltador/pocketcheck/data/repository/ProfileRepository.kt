/*
 * Wraps ProfileDao for profile storage and also holds ItemDao, so that deleting a profile can
 * first remove its items. Both insert overloads place the new profile after the highest existing
 * display order. The name-only overload always builds a non-default profile and returns it with
 * its generated id. Other methods forward straight to ProfileDao.
 */
package org.taltador.pocketcheck.data.repository

import kotlinx.coroutines.flow.Flow
import org.taltador.pocketcheck.data.local.ItemDao
import org.taltador.pocketcheck.data.local.ProfileDao
import org.taltador.pocketcheck.data.model.Profile

class ProfileRepository(
    private val profileDao: ProfileDao,
    private val itemDao: ItemDao
) {
    val allProfiles: Flow<List<Profile>> = profileDao.getAllProfiles()

    suspend fun getProfileById(id: Long): Profile? {
        return profileDao.getProfileById(id)
    }

    fun getProfileByIdFlow(id: Long): Flow<Profile?> {
        return profileDao.getProfileByIdFlow(id)
    }

    suspend fun getDefaultProfile(): Profile? {
        return profileDao.getDefaultProfile()
    }

    suspend fun insert(profile: Profile): Long {
        val maxOrder = profileDao.getMaxDisplayOrder()
        // Any displayOrder on the given profile is overwritten: a highest order of 2 gives 3, and
        // no profiles (null) gives 0.
        val newProfile = profile.copy(displayOrder = (maxOrder ?: -1) + 1)
        return profileDao.insert(newProfile)
    }

    suspend fun insert(name: String): Profile {
        val maxOrder = profileDao.getMaxDisplayOrder()
        val profile = Profile(name = name, displayOrder = (maxOrder ?: -1) + 1, isDefault = false)
        val id = profileDao.insert(profile)
        // The returned copy carries the id the DAO handed back, and its other fields are as built
        // above.
        return profile.copy(id = id)
    }

    suspend fun update(profile: Profile) {
        profileDao.update(profile)
    }

    suspend fun delete(profile: Profile) {
        // A default profile is left in place without any error, and its items are kept too.
        if (!profile.isDefault) {
            // Delete all items in this profile first
            itemDao.deleteItemsByProfile(profile.id)
            profileDao.delete(profile)
        }
    }

    suspend fun updateAlarm(profileId: Long, enabled: Boolean, hour: Int, minute: Int, days: Int) {
        profileDao.updateAlarm(profileId, enabled, hour, minute, days)
    }

    suspend fun getProfilesWithAlarmEnabled(): List<Profile> {
        return profileDao.getProfilesWithAlarmEnabled()
    }
}
