/*
 * Keeps the platform URL, the default model and the device id in one preferences DataStore reached
 * through a Context extension. The URL and the model are flows that emit again on each change and
 * fall back to defaults when unset. The setters write through edit. deviceId reads once and writes
 * a new id only when the stored one is unusable.
 */
package space.telritor.horizon.core.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.horizonSettings: DataStore<Preferences> by preferencesDataStore("horizon_settings")

class SettingsStore(private val context: Context) {
    private val platformKey = stringPreferencesKey("platform_url")
    private val deviceKey = stringPreferencesKey("device_id")
    private val modelKey = stringPreferencesKey("default_model")

    // A missing or blank stored URL falls back to the default platform.
    val platformUrl: Flow<String> = context.horizonSettings.data.map {
        it[platformKey]?.trimEnd('/')?.takeIf(String::isNotBlank) ?: "https://platform.example"
    }
    // Unlike the URL, this value is not trimmed, so a stored blank string is emitted as it is.
    val defaultModel: Flow<String> = context.horizonSettings.data.map { it[modelKey] ?: "horizon/auto" }

    suspend fun setPlatformUrl(value: String) {
        context.horizonSettings.edit {
            // Trailing slashes are stripped on write, and the reader trims them again, so the flow
            // emits no trailing slash either way.
            it[platformKey] = value.trim().trimEnd('/')
        }
    }

    suspend fun setDefaultModel(value: String) {
        context.horizonSettings.edit {
            it[modelKey] = value
        }
    }

    // Reuses the stored id, or creates and stores a new one when it is missing or too short.
    suspend fun deviceId(): String {
        val existing = context.horizonSettings.data.first()[deviceKey]
        if (existing != null && existing.length >= 8) return existing
        // A UUID without dashes has 32 hex digits, and 24 of them are kept, so the id is dev_ plus
        // 24 characters, 28 in all.
        val id = "dev_" + UUID.randomUUID().toString().replace("-", "").take(24)
        context.horizonSettings.edit { it[deviceKey] = id }
        return id
    }
}
