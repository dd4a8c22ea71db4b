/*
 * Declares the SDK's own FileProvider subclass for sharing files by content URI.
 */
package no.ixvora.chatsdk.chat.core

import androidx.core.content.FileProvider

class ChatSdkFileProvider : FileProvider()
