package no.ixvora.chatsdk.chat.common.extensions

/**
 * Extension function to determine whether Boolean is true or not. Just simplified null-safety
 * operation. Useful when a value is nullable, but we're ok to accept null to be handled as false
 */
fun Boolean?.isTrue() = this ?: false

/** @see Boolean.isTrue */
fun Boolean?.isFalse() = this == false
