/*
 * Carries a serializable email's id, subject and body, each null when absent from input.
 */
package no.ixvora.chatsdk.chat.domain.entites

import kotlinx.serialization.Serializable

@Serializable
internal data class EmailDetails(
    val id: String? = null,
    val subject: String? = null,
    val body: String? = null,
)
