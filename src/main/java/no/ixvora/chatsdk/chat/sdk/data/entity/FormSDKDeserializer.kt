/*
 * Builds a FormSDK from a JSON object by hand, reading each required key in turn and throwing a
 * JsonParseException that names the first one missing. Nested texts and fields go back through the
 * Gson context, and the client-only state is set fresh to ACTIVE with no submitted fields.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState
import java.lang.reflect.Type

class FormSDKDeserializer : JsonDeserializer<FormSDK> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): FormSDK {
        // Only a Kotlin null element reaches this throw; an element that is not an object fails
        // inside asJsonObject instead.
        val jsonObj = json?.asJsonObject
            ?: throw JsonParseException("JsonElement is null")

        // Required fields
        val id = jsonObj.get("id")?.asString
            ?: throw JsonParseException("Missing 'id' field")

        val createdAt = jsonObj.get("created_at")?.asString
            ?: throw JsonParseException("Missing 'created_at' field")

        val updatedAt = jsonObj.get("updated_at")?.asString
            ?: throw JsonParseException("Missing 'updated_at' field")

        val submitDialogueId = jsonObj.get("submit_dialogue_id")?.asString
            ?: throw JsonParseException("Missing 'submit_dialogue_id' field")

        val cancelDialogueId = jsonObj.get("cancel_dialogue_id")?.asString
            ?: throw JsonParseException("Missing 'cancel_dialogue_id' field")

        val languageCode = jsonObj.get("language_code")?.asString
            ?: throw JsonParseException("Missing 'language_code' field")

        // The context returns null for an absent texts key, and a null context also yields null,
        // so both cases report the key as missing.
        val texts = context?.deserialize<FormTextsDTO>(
            jsonObj.get("texts"),
            FormTextsDTO::class.java
        ) ?: throw JsonParseException("Missing 'texts' field")

        // The anonymous TypeToken subclass keeps the List element type that erasure would drop, so
        // each entry is built as a FormFieldDTO.
        val fields = context?.deserialize<List<FormFieldDTO>>(
            jsonObj.get("fields"),
            object : TypeToken<List<FormFieldDTO>>() {}.type
        ) ?: throw JsonParseException("Missing 'fields' field")

        // Checked last, so a form missing several keys reports whichever check comes first in this
        // order.
        val submissionId = jsonObj.get("submission_id")?.asString
            ?: throw JsonParseException("Missing 'submission_id' field")

        // Build the FormSDK object with default values for transient fields
        return FormSDK(
            id = id,
            createdAt = createdAt,
            updatedAt = updatedAt,
            submitDialogueId = submitDialogueId,
            cancelDialogueId = cancelDialogueId,
            languageCode = languageCode,
            texts = texts,
            fields = fields,
            submissionId = submissionId,
            state = MutableStateFlow(FormState.ACTIVE),
            submittedFields = emptyMap()
        )
    }
}
