/*
 * Holds one text in several languages, keyed by language code, and is built from JSON by its
 * nested deserializer. getWithFallback tries the requested code first, then "en".
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

@JsonAdapter(TextPlaceholderSDK.Deserializer::class)
data class TextPlaceholderSDK(
    private val translations: Map<String, String> = emptyMap()
) {
    operator fun get(languageCode: String): String? = translations[languageCode]

    val availableLanguages: Set<String> get() = translations.keys

    /**
     * With {"en":"Hi","nb":"Hei"}, "nb" gives "Hei" and "de" gives "Hi"; if "en" is missing too,
     * the result is null.
     */
    fun getWithFallback(languageCode: String): String? {
        return translations[languageCode] 
            ?: translations["en"]
    }

    fun hasLanguage(languageCode: String): Boolean = languageCode in translations.keys

    class Deserializer : JsonDeserializer<TextPlaceholderSDK> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): TextPlaceholderSDK {
            // JSON that is not an object, such as an array or a bare string, gives an empty
            // instance rather than an error.
            if (!json.isJsonObject) {
                return TextPlaceholderSDK()
            }

            val translations = json.asJsonObject.entrySet().mapNotNull { (key, value) ->
                if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                    key to value.asString
                } else null
            }.toMap()

            return TextPlaceholderSDK(translations)
        }
    }

    override fun toString(): String =
        "TextPlaceholderSDK(languages=${translations.keys}, size=${translations.size})"
}
