/*
 * Shows one profile's alarm screen from two intent extras and, when asked, hands over to
 * MainActivity with that profile chosen. The id and name are read once in onCreate and captured by
 * the Compose buttons. openList first saves the id as the last selected profile and only then
 * starts MainActivity, so the new list screen finds it already stored. Wrapping the base context
 * in attachBaseContext makes every string resource below follow the app's own language setting.
 */
package org.taltador.pocketcheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.data.LanguagePreferences
import org.taltador.pocketcheck.service.ProfileAlarmScheduler

/**
 * Shown by a profile alarm's full-screen notification: the profile's name, a button that opens
 * its list and one that closes.
 */
class AlarmActivity : ComponentActivity() {

    /**
     * Runs before onCreate, so the string resources used in setContent already resolve in the
     * chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguagePreferences.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the id falls back to 1, the id the database seeds for its default
        // profile.
        val profileId = intent.getLongExtra(ProfileAlarmScheduler.EXTRA_PROFILE_ID, 1L)
        // A missing name shows as an empty heading rather than failing.
        val profileName = intent.getStringExtra(ProfileAlarmScheduler.EXTRA_PROFILE_NAME).orEmpty()

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(profileName, style = MaterialTheme.typography.headlineMedium)
                        Text(stringResource(R.string.alarm_check_list), style = MaterialTheme.typography.bodyLarge)
                        Button(onClick = { openList(profileId) }) {
                            Text(stringResource(R.string.alarm_open_list))
                        }
                        TextButton(onClick = { finish() }) {
                            Text(stringResource(R.string.close))
                        }
                    }
                }
            }
        }
    }

    /** The list opens on the profile that MainActivity restores: this one. */
    private fun openList(profileId: Long) {
        // The save suspends, so it runs in the activity's scope; starting MainActivity and
        // finishing both wait until the write has returned.
        lifecycleScope.launch {
            (application as PocketCheckApplication).settingsDataStore.updateLastSelectedProfileId(profileId)
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, so it is created anew
            // and reads the stored profile instead of resuming an older screen.
            startActivity(
                Intent(this@AlarmActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            // Closes the alarm screen once the list has been started.
            finish()
        }
    }
}
