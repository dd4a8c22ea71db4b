/*
 * Models one form received from the server: its dialogue ids, texts and fields, plus two
 * @Transient properties that Gson neither reads nor writes. The state flow starts at ACTIVE and
 * the submitted-field map starts empty, and both live only on the client. Equality and hashing
 * cover the same nine serialized properties, so a form whose local state has changed still matches
 * its server copy in sets and maps.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.flow.MutableStateFlow
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState

data class FormSDK(
    @SerializedName("id") val id: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("submit_dialogue_id") val submitDialogueId: String,
    @SerializedName("cancel_dialogue_id") val cancelDialogueId: String,
    @SerializedName("language_code") val languageCode: String,
    @SerializedName("texts") val texts: FormTextsDTO,
    @SerializedName("fields") val fields: List<FormFieldDTO>,
    @SerializedName("submission_id") val submissionId: String,
    @Transient
    var state: MutableStateFlow<FormState>? = MutableStateFlow(FormState.ACTIVE),
    @Transient
    var submittedFields: Map<String, String> = emptyMap()
) {
    /**
     * Generates an accessibility ID for the form based on its ID and title
     * Format: form_{formId}_{formTitleWithUnderscores}
     */
    fun getAccessibilityId(): String {
        // A null or empty title falls back to untitled; only plain spaces become underscores, and
        // the result is then lowercased.
        val titlePart = texts.title?.takeIf { it.isNotEmpty() }
            ?.replace(" ", "_")
            ?.lowercase()
            ?: "untitled"
        // Example: id abc with title Contact Us gives form_abc_contact_us.
        return "form_${id}_$titlePart"
    }

    // The transient state and submitted fields take no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FormSDK
        if (id != other.id) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (submitDialogueId != other.submitDialogueId) return false
        if (cancelDialogueId != other.cancelDialogueId) return false
        if (languageCode != other.languageCode) return false
        if (texts != other.texts) return false
        if (fields != other.fields) return false
        if (submissionId != other.submissionId) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses exactly the properties that equals compares, so equal forms always hash alike; each
        // step multiplies by 31 before adding the next hash.
        var result = id.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + submitDialogueId.hashCode()
        result = 31 * result + cancelDialogueId.hashCode()
        result = 31 * result + languageCode.hashCode()
        result = 31 * result + texts.hashCode()
        result = 31 * result + fields.hashCode()
        result = 31 * result + submissionId.hashCode()
        return result
    }
}
