/*
 * Holds one language's compliance settings as Gson reads them, with the SerializedName annotations
 * mapping snake_case JSON keys onto these properties.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key missing from the JSON leaves that property null instead of
 * failing the parse.
 */
data class ComplianceSettingsForLanguageSDK (
    val enabled: Boolean?,
    @SerializedName("require_agreement")
    val requireAgreement: Boolean?,
    @SerializedName("description_text_html")
    val descriptionTextHtml: String?,
    @SerializedName("button_text")
    val buttonText: String?,
    @SerializedName("acceptance_text")
    val acceptanceText: String?,
    @SerializedName("revoke_permission_text")
    val revokePermissionText: String?,
    @SerializedName("access_request_text")
    val accessRequestText: String?
)
