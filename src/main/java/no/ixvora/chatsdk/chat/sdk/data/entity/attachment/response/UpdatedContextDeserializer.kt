/*
 * Builds an UpdatedContext for Gson from a JSON object by reading the fixed _name and
 * _organization_name fields and copying every other primitive field into dynamicContext as a
 * string. The fixed fields are read outside any try block, so if either is missing, deserialize
 * throws instead of returning a partial result. A failure on an extra field is only logged.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

class UpdatedContextDeserializer : JsonDeserializer<UpdatedContext> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): UpdatedContext {
        val jsonObject = json.asJsonObject

        val name = jsonObject.get("_name").asString
        val organizationName = jsonObject.get("_organization_name").asString

        val dynamicContext = mutableMapOf<String, String>()
        // mutableMapOf keeps insertion order, so extras follow the JSON key order, and the two
        // fixed keys are excluded so they do not appear twice.
        jsonObject.entrySet().forEach { (key, value) ->
            if (key != "_name" && key != "_organization_name") {
                try {
                    // Only primitive values are kept; nulls, arrays and objects are skipped
                    when {
                        value.isJsonNull -> { }
                        value.isJsonPrimitive -> {
                            val primitive = value.asJsonPrimitive
                            val stringValue = when {
                                primitive.isString -> primitive.asString
                                // Example: {"count": 3, "vip": true} gives count→"3" and
                                // vip→"true".
                                primitive.isNumber -> primitive.asNumber.toString()
                                primitive.isBoolean -> primitive.asBoolean.toString()
                                else -> value.asString
                            }
                            dynamicContext[key] = stringValue
                        }
                    }
                } catch (e: Exception) {
                    // A failing field is logged as a warning and dropped, and the loop goes on
                    // with the next key.
                    ExceptionLogger.logException(
                        e,
                        StringBuilder("failed to parse field '").append(key).append("': "),
                        Logger,
                        LogLevelEnum.WARNING,
                        "SubmitFormResponse"
                    )
                }
            }
        }

        return UpdatedContext(
            name = name,
            organizationName = organizationName,
            dynamicContext = dynamicContext
        )
    }
}
