/*
 * Reads a TextPlaceholderSDK from a JSON object by keeping each primitive-valued entry as
 * key-to-text. Only reading does work; writing emits nothing.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object TextPlaceholderSDKSerializer : KSerializer<TextPlaceholderSDK> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("TextPlaceholderSDK")

    override fun serialize(encoder: Encoder, value: TextPlaceholderSDK) {
        // Serialization is not supported; nothing is written
    }

    override fun deserialize(decoder: Decoder): TextPlaceholderSDK {
        // The cast throws ClassCastException under any non-JSON format, so this serializer works
        // only with a Json instance.
        val jsonDecoder = decoder as JsonDecoder
        // Calling jsonObject on the decoded element throws IllegalArgumentException when the
        // payload is not a JSON object, such as an array or plain string.
        val jsonElement = jsonDecoder.decodeJsonElement()
        
        // Object format: {"en": "...", "es": "..."}; non-primitive values are skipped
        val translations = jsonElement.jsonObject.entries
            .filter { it.value is JsonPrimitive }
            .associate { it.key to it.value.jsonPrimitive.content }
        
        // Primitives keep their text, so {"en":"Hi","n":3,"o":{}} gives {en=Hi, n=3}. JSON null
        // counts as a primitive and becomes the string "null".
        return TextPlaceholderSDK(translations)
    }
}
