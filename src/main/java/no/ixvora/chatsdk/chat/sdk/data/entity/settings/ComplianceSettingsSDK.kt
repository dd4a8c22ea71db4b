/*
 * Wraps compliance settings keyed by language. Its nested Gson deserializer reads a JSON object
 * whose top-level keys are those language keys, and each value becomes a per-language settings
 * object in the map.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

data class ComplianceSettingsSDK(
    val languageSettings: Map<String, ComplianceSettingsForLanguageSDK>
) {
    companion object {
        class Deserializer : JsonDeserializer<ComplianceSettingsSDK> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ComplianceSettingsSDK {
                // The anonymous TypeToken subclass keeps the generic map type at runtime, which a
                // plain class literal would erase.
                val mapType = object : TypeToken<Map<String, ComplianceSettingsForLanguageSDK>>() {}.type
                val languageSettings: Map<String, ComplianceSettingsForLanguageSDK>? = context.deserialize(json, mapType)
                // The !! throws NullPointerException whenever Gson returns null for the map.
                return ComplianceSettingsSDK(languageSettings!!)
            }
        }
    }
}
