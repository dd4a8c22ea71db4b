package no.ixvora.chatsdk.chat.extensions

import no.ixvora.chatsdk.chat.core.DateUtils
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.mapper.toSDKMessage
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

fun MutableList<MessageDataSDK>.appendIfNotExists(message: MessageDataSDK) {
    if (shouldAdd(message)) {
        add(message)
    }
}

/**
 * False if an entry has the same id or is equal to the message.
 */
fun MutableList<MessageDataSDK>.shouldAdd(message: MessageDataSDK) = find { it.id == message.id } == null && !contains(message)

fun MutableList<MessageDataSDK>.shouldAdd(message: MessageData) = find { it.id == message.id } == null && find { it.id == message.id } == null

/**
 * Returns the slot after the latest dated entry not later than the new one. For example, dates [1,
 * 2, 4] and new 3 give 2, and equal dates go after. Returns null if the new message is undated or
 * every dated entry is later.
 */
fun MutableList<MessageDataSDK>.indexForNewMessage(newMessage: MessageDataSDK): Int? {
    var index = -1
    // Walk backwards to find the last message created no later than the new one
    val iterator = listIterator(size)
    while (iterator.hasPrevious()) {
        val date = iterator.previous().created?.let { DateUtils.decodeDate(it) } ?: continue
        if (newMessage.created?.let { date <= DateUtils.decodeDate(it) } == true) {
            // previous() moved the cursor back, so nextIndex() is the matched entry's index.
            index = iterator.nextIndex()
            break
        }
    }
    return if (index != -1) index + 1 else null
}

fun MutableList<MessageDataSDK>.indexForNewMessage(newMessage: MessageData): Int? {
    var index = -1
    // Walk backwards to find the last message created no later than the new one
    val iterator = listIterator(size)
    while (iterator.hasPrevious()) {
        val date = iterator.previous().created?.let { DateUtils.decodeDate(it) } ?: continue
        if (newMessage.created?.let { date <= DateUtils.decodeDate(it) } == true) {
            index = iterator.nextIndex()
            break
        }
    }
    return if (index != -1) index + 1 else null
}

/**
 * A null index puts a dated message before the dated entries, all later, and otherwise appends at the end.
 */
fun MutableList<MessageDataSDK>.insertInOrder(newMessage: MessageDataSDK) {
    val insertAt = indexForNewMessage(newMessage)
    insertAt?.let {
        add(insertAt, newMessage)
    } ?: if (newMessage.created != null && any { it.created != null }) add(0, newMessage) else add(newMessage)
}

fun MutableList<MessageDataSDK>.insertInOrder(newMessage: MessageData) {
    val insertAt = indexForNewMessage(newMessage)
    val messageSDK = newMessage.toSDKMessage()
    insertAt?.let {
        add(insertAt, messageSDK)
    } ?: if (messageSDK.created != null && any { it.created != null }) add(0, messageSDK) else add(messageSDK)
}
