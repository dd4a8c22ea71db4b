/*
 * Describes a chat's human takeover state as parsed from JSON. Paired annotations make
 * kotlinx.serialization and Gson read the same snake_case keys, and the derived isInHandover flag
 * reduces that state to one boolean.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import no.ixvora.chatsdk.chat.common.extensions.isTrue

/**
 * Every field is nullable. Because avatar and name carry no annotations, both libraries expect
 * their keys spelled exactly as the property names.
 */
@Serializable
internal data class TakeoverData(
    @SerialName("has_requested_takeover")
    @SerializedName("has_requested_takeover")
    val hasRequestedTakeover: Boolean?,
    @SerialName("taken_over")
    @SerializedName("taken_over")
    val takeOver: Boolean?,
    val avatar: String?,
    val name: String?,
    @SerialName("supports_attachment")
    @SerializedName("supports_attachment")
    val supportsAttachments: Boolean?,
    @SerialName("handover_queue_position")
    @SerializedName("handover_queue_position")
    val handoverQueuePosition: Int?,
    @SerialName("handover_wait_time_estimate")
    @SerializedName("handover_wait_time_estimate")
    val handoverWaitTimeEstimate: Int?
) {
    /**
     * Only the taken_over flag decides this; a pending has_requested_takeover request or a queue
     * position alone does not count as handover.
     */
    val isInHandover: Boolean
        get() = takeOver.isTrue()
}
