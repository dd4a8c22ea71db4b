/*
 * Context after a form submission: two fixed names plus string-valued extras.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

data class UpdatedContext(
    val name: String,
    val organizationName: String,
    val dynamicContext: Map<String, String>
)
