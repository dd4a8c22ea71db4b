/*
 * Builds a FormFieldDTO from a JSON object by hand. Scalar keys are read directly, and a missing
 * one raises a JsonParseException that names it. The texts, attributes and validators keys go back
 * to the Gson context for nested decoding.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class FormFieldDTODeserializer : JsonDeserializer<FormFieldDTO> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): FormFieldDTO {
        // A null element fails here, and asJsonObject throws IllegalStateException for a JSON
        // value that is not an object.
        val jsonObject = json?.asJsonObject ?: throw JsonParseException("JsonElement is null")

        // The string must match a constant name exactly, for example "TEXT", so "text" or an
        // unknown name makes valueOf throw IllegalArgumentException.
        val inputType = jsonObject["input_type"]?.asString
            ?.let { FormFieldInputType.valueOf(it) }
            ?: throw JsonParseException("Missing 'input_type' field")

        val required = jsonObject["required"]?.asBoolean
            ?: throw JsonParseException("Missing 'required' field")

        val order = jsonObject["order"]?.asInt
            ?: throw JsonParseException("Missing 'order' field")

        val slug = jsonObject["slug"]?.asString
            ?: throw JsonParseException("Missing 'slug' field")

        // This depends on the context, so a null context reports missing texts even when the key
        // exists.
        val texts = context?.deserialize<FormFieldTextsDTO>(jsonObject["texts"], FormFieldTextsDTO::class.java)
            ?: throw JsonParseException("Missing 'texts' field")

        // Absent attributes decode to null, which FormFieldDTO accepts.
        val attributes = context?.deserialize<FormFieldAttributesDTO>(jsonObject["attributes"], FormFieldAttributesDTO::class.java)

        // The anonymous TypeToken keeps the element type, so Gson builds FormFieldValidatorDTO
        // items rather than generic maps.
        val validators = context?.deserialize<List<FormFieldValidatorDTO>>(
            jsonObject["validators"],
            object : TypeToken<List<FormFieldValidatorDTO>>() {}.type
        )

        return FormFieldDTO(
            inputType = inputType,
            required = required,
            order = order,
            slug = slug,
            texts = texts,
            attributes = attributes,
            validators = validators
        )
    }
}
