/*
 * Holds a kotlinx-serializable record of three optional strings; decoding leaves any field null
 * when its key is absent.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContactDetailsResponse(
    @SerialName("id")
    val id: String? = null,
    @SerialName("created")
    val created: String? = null,
    @SerialName("temporaryId")
    val temporaryId: String? = null
)
