/*
 * Persists AppSettings in a Preferences DataStore, keeping one EndpointConfig for each
 * EndpointSlot plus three app-wide values. Reads go through toAppSettings, which rebuilds the
 * settings from raw keys and fills any gaps with per-slot defaults. Writes go through update,
 * which decodes the current preferences, applies the caller's transform and flattens the result
 * back with writeFrom.
 */
package com.callerix.gravitywell.core.settings

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.callerix.gravitywell.core.llm.Effort
import com.callerix.gravitywell.core.llm.LlmProtocol
import com.callerix.gravitywell.core.prompt.PromptTier
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** App settings, backed by Preferences DataStore. */
internal val Context.settingsDataStore by preferencesDataStore(name = "gravitywell_settings")

class SettingsStore(private val context: Context) {

    // A failed disk read (IOException) is replaced by empty preferences, so the flow emits
    // all-default settings instead of terminating; any other exception is rethrown to collectors.
    val settings: Flow<AppSettings> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs -> prefs.toAppSettings() }

    /** Atomically reads the current settings, applies `transform`, and writes the result back. */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // The transform receives decoded settings with defaults already filled in, so fields that
        // were never stored get persisted with their default values on the first update.
        context.settingsDataStore.edit { prefs ->
            prefs.writeFrom(transform(prefs.toAppSettings()))
        }
    }

    private fun Preferences.toAppSettings(): AppSettings = AppSettings(
        deep = configOf(EndpointSlot.DEEP),
        quick = configOf(EndpointSlot.QUICK),
        lastGeneratedAt = this[LAST_GENERATED_AT],
        onboardingCompleted = this[ONBOARDING_COMPLETED] ?: false,
        separateEndpoints = this[SEPARATE_ENDPOINTS] ?: false,
    )

    // Missing keys fall back to the slot's EndpointConfig.forSlot defaults. A blank model or an
    // unrecognised protocol name also falls back, an unrecognised effort or locked tier name
    // becomes null, and a missing override flag reads as false.
    private fun Preferences.configOf(slot: EndpointSlot): EndpointConfig {
        val d = EndpointConfig.forSlot(slot)
        return EndpointConfig(
            rawUrl = this[key(slot, "raw_url")] ?: d.rawUrl,
            protocol = this[key(slot, "protocol")]?.let { runCatching { LlmProtocol.valueOf(it) }.getOrNull() }
                ?: d.protocol,
            model = this[key(slot, "model")]?.ifBlank { null } ?: d.model,
            maxTokens = this[intKey(slot, "max_tokens")] ?: d.maxTokens,
            effort = this[key(slot, "effort")]?.let { runCatching { Effort.valueOf(it) }.getOrNull() },
            lockedTier = this[key(slot, "locked_tier")]?.let { runCatching { PromptTier.valueOf(it) }.getOrNull() },
            maxTokensOverride = this[boolKey(slot, "max_tokens_override")] ?: false,
        )
    }

    // Writes URL, protocol, model and max tokens for every EndpointSlot entry. Optional or false
    // values are removed rather than stored, so an absent key reads back the same as a null or
    // false value in toAppSettings.
    private fun MutablePreferences.writeFrom(settings: AppSettings) {
        for (slot in EndpointSlot.entries) {
            val config = settings.configOf(slot)
            this[key(slot, "raw_url")] = config.rawUrl
            this[key(slot, "protocol")] = config.protocol.name
            this[key(slot, "model")] = config.model
            this[intKey(slot, "max_tokens")] = config.maxTokens
            if (config.maxTokensOverride) this[boolKey(slot, "max_tokens_override")] = true
            else this.remove(boolKey(slot, "max_tokens_override"))
            val effort = config.effort
            if (effort != null) this[key(slot, "effort")] = effort.name
            else this.remove(key(slot, "effort"))
            val lockedTier = config.lockedTier
            if (lockedTier != null) this[key(slot, "locked_tier")] = lockedTier.name
            else this.remove(key(slot, "locked_tier"))
        }
        // A null lastGeneratedAt removes its key, and the two flags likewise drop their keys when
        // false.
        settings.lastGeneratedAt?.let { this[LAST_GENERATED_AT] = it } ?: this.remove(LAST_GENERATED_AT)
        if (settings.onboardingCompleted) this[ONBOARDING_COMPLETED] = true else this.remove(ONBOARDING_COMPLETED)
        if (settings.separateEndpoints) this[SEPARATE_ENDPOINTS] = true else this.remove(SEPARATE_ENDPOINTS)
    }

    /** Reads an enum stored by name, falling back to `default` when absent or unknown. */
    private inline fun <reified T : Enum<T>> Preferences.getEnum(key: Preferences.Key<String>, default: T): T =
        this[key]?.let { name -> enumValues<T>().firstOrNull { it.name == name } } ?: default

    // Each key name joins the slot's keyName and the field with a dot, which keeps the fields of
    // different slots apart in the one store.
    private fun key(slot: EndpointSlot, field: String) = stringPreferencesKey("${slot.keyName}.$field")
    private fun intKey(slot: EndpointSlot, field: String) = intPreferencesKey("${slot.keyName}.$field")
    private fun boolKey(slot: EndpointSlot, field: String) = booleanPreferencesKey("${slot.keyName}.$field")

    // These keys hold app-wide values that are not tied to any slot.
    private companion object {
        private val LAST_GENERATED_AT = longPreferencesKey("generation.last_at")
        private val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding.completed")
        private val SEPARATE_ENDPOINTS = booleanPreferencesKey("endpoint.separate")
    }
}
