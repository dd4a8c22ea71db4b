package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

/**
 * Three constants; reordering them changes each constant's ordinal value.
 */
enum class AttachmentUploadContext {
    FORM,
    BUTTON,
    INPUT_FIELD
}
