package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Sealed with a private constructor, so these five objects are the only instances.
 */
sealed class PromiseException private constructor(message: String): Exception(message) {
    data object NoResult: PromiseException("No Result")
    data object ValidationFailure: PromiseException("Validation Failure")
    data object PromiseFailed: PromiseException("Promise Failed")
    data object TimedOut: PromiseException("Timed Out")
    data object Cancelled: PromiseException("Cancelled")
}
