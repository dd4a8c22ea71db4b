/*
 * Enumerates the states a form can be in.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

enum class FormState {
    /**
     * Each constant is pinned to its own name in JSON, so renaming a constant does not change its
     * wire value.
     */
    @SerializedName("ACTIVE")
    ACTIVE,

    @SerializedName("SUBMITTED")
    SUBMITTED,

    @SerializedName("CANCELLED")
    CANCELLED,

    @SerializedName("UNANSWERED")
    UNANSWERED,

    @SerializedName("ERRORED")
    ERRORED,
}
