/*
 * Sealed set of SDK failures, each with a fixed message, except ApiError, which builds its message
 * from its code and error text.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

internal sealed class KindlySDKError(message: String? = null) : Exception(message) {
    object TokenMissing : KindlySDKError("Kindly token is missing.")
    data class ApiError(val code: Int, val errorMessage: String?) : KindlySDKError("API Error $code: $errorMessage")
    object InvalidData : KindlySDKError("Invalid data received from the server.")
    object ChatNotConnected : KindlySDKError("The chat is not connected.")
}
