package no.ixvora.chatsdk.chat.sdk.data.core

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.obfuscated.ExceptionLogHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper object for managing settings overrides configuration.
 */
object SettingsOverrideHelper {
    private const val TAG = "SettingsOverrideHelper"
    
    /**
     * Recursively deep-merges [overrides] into [base].
     * Nested JSONObjects are merged key-by-key instead of replaced wholesale,
     * so sibling keys in [base] that are absent from [overrides] are preserved.
     */
    private fun deepMerge(base: JSONObject, overrides: JSONObject) {
        val keys = overrides.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val overrideVal = overrides[key]
            // Recurse only when both sides are objects. Arrays, scalars and type changes replace
            // the base value whole.
            if (overrideVal is JSONObject && base.optJSONObject(key) != null) {
                deepMerge(base.getJSONObject(key), overrideVal)
            } else {
                base.put(key, overrideVal)
            }
        }
    }

    private fun mapToJSONObject(map: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        // Nested maps become JSONObjects so deepMerge can recurse into them. Lists become arrays
        // and replace the base value whole.
        for ((key, value) in map) {
            when (value) {
                is Map<*, *> -> json.put(key, mapToJSONObject(value as Map<String, Any?>))
                is List<*> -> json.put(key, JSONArray(value))
                else -> json.put(key, value)
            }
        }
        return json
    }

    /**
     * Applies the settings overrides held in [LifecycleVars] to the raw settings JSON.
     * Uses deep merge so that nested sub-objects only override the specific keys
     * provided, preserving sibling keys from the original settings.
     */
    fun applyOverrides(rawJson: String): String {
        val overrides = LifecycleVars.settingsOverrides
        // Null or empty overrides skip parsing and return the input unchanged.
        if (overrides.isNullOrEmpty()) return rawJson
        return try {
            val json = JSONObject(rawJson)
            // Merges into json in place. If anything throws, the partly merged result is
            // discarded.
            deepMerge(json, mapToJSONObject(overrides))
            Logger.log(
                LogLevelEnum.INFO,
                TAG,
                "Settings overrides applied successfully"
            )
            json.toString()
        } catch (e: Exception) {
            ExceptionLogHelper.logException(
                e,
                StringBuilder("Failed to apply settings overrides: "),
                Logger,
                LogLevelEnum.ERROR,
                TAG
            )
            // JSONObject(rawJson) throws for text that is not a JSON object, so such input comes
            // back unchanged.
            rawJson // fallback to original
        }
    }
}
