/*
 * Builds an UpdatedContext from a JSON object. The "_name" and "_organization_name" keys become
 * fixed fields, and every other primitive entry is copied into a string map. Decoding only works
 * with a JSON decoder.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Custom serializer for updated_context that handles dynamically-named fields
 */
internal object UpdatedContextSerializer : KSerializer<UpdatedContext> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("UpdatedContext")

    override fun serialize(encoder: Encoder, value: UpdatedContext) {
    }

    override fun deserialize(decoder: Decoder): UpdatedContext {
        // The cast throws ClassCastException for non-JSON formats.
        val jsonDecoder = decoder as JsonDecoder
        // Throws if the element is an array or a primitive rather than an object.
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject

        // A missing key yields an empty string, but a nested object or array under this key
        // throws.
        val name = jsonObject["_name"]?.jsonPrimitive?.content ?: ""
        val organizationName = jsonObject["_organization_name"]?.jsonPrimitive?.content ?: ""

        val dynamicContext = mutableMapOf<String, String>()
        jsonObject.forEach { (key, value) ->
            // Skip the underscore-prefixed fields (handled above), include all other primitive values
            if (key != "_name" && key != "_organization_name" && value is JsonPrimitive) {
                // For example, {"_name":"A","n":1,"o":{}} gives the map {n="1"}, because nested
                // objects and arrays are skipped.
                dynamicContext[key] = value.content
            }
        }

        return UpdatedContext(
            name = name,
            organizationName = organizationName,
            dynamicContext = dynamicContext
        )
    }
}
