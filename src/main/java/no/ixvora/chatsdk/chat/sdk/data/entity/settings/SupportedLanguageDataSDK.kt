/*
 * Describes one language entry from settings JSON and turns it into a LanguagesDataSDK.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class SupportedLanguageDataSDK(
    @SerializedName("code") val code: String?,
    @SerializedName("name_local") val nameLocal: String?,
    @SerializedName("name_english") val nameEnglish: String?,
    @SerializedName("is_active") val isActive: Boolean?,
    @SerializedName("is_primary") val isPrimary: Boolean?,
    @SerializedName("is_live_translation") val isLiveTranslation: Boolean?,
){
    fun toLanguagesDataSDK(): LanguagesDataSDK {

       // The local name wins, and the English name is used only when it is null. isPrimary and
       // isLiveTranslation are dropped here.
       return LanguagesDataSDK(
           code = code,
           name = nameLocal ?: nameEnglish,
           active = isActive,
       )
    }
}
