/*
 * Room DAO for profiles, listed by displayOrder and then id, with a targeted update for the alarm
 * columns and one-shot reads for scheduling.
 */
package org.taltador.pocketcheck.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.taltador.pocketcheck.data.model.Profile

@Dao
interface ProfileDao {

    /**
     * Emits again whenever the profiles table changes.
     */
    @Query("SELECT * FROM profiles ORDER BY displayOrder, id")
    fun getAllProfiles(): Flow<List<Profile>>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getProfileById(id: Long): Profile?

    @Query("SELECT * FROM profiles WHERE id = :id")
    fun getProfileByIdFlow(id: Long): Flow<Profile?>

    /**
     * With several rows flagged as default, the lowest id wins.
     */
    @Query("SELECT * FROM profiles WHERE isDefault = 1 ORDER BY id LIMIT 1")
    suspend fun getDefaultProfile(): Profile?

    /** Null when no profile is stored. */
    @Query("SELECT MAX(displayOrder) FROM profiles")
    suspend fun getMaxDisplayOrder(): Int?

    @Insert
    suspend fun insert(profile: Profile): Long

    /**
     * Writes every column of the given profile, matched by its id.
     */
    @Update
    suspend fun update(profile: Profile)

    @Delete
    suspend fun delete(profile: Profile)

    @Query(
        "UPDATE profiles SET alarmEnabled = :enabled, alarmHour = :hour, alarmMinute = :minute, " +
            "alarmDays = :days WHERE id = :profileId"
    )
    /**
     * Writes only the four alarm columns, so the name, order and default flag are untouched.
     */
    suspend fun updateAlarm(profileId: Long, enabled: Boolean, hour: Int, minute: Int, days: Int)

    /**
     * A plain list rather than a Flow: one read per call.
     */
    @Query("SELECT * FROM profiles WHERE alarmEnabled = 1")
    suspend fun getProfilesWithAlarmEnabled(): List<Profile>
}
