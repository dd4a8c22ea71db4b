@file:JvmName("SubmitFormResponseKt")

package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

/**
 * Log tag for this file; private, so visible only within it.
 */
private const val TAG = "SubmitFormResponse"
