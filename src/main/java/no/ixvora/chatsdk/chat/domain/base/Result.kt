/*
 * Models a use-case outcome as success with data, failure with an exception, or a server error
 * message. Callers branch on the case with fold or with the single-case callbacks.
 */
package no.ixvora.chatsdk.chat.domain.base

import kotlin.Unit

sealed class Result<out T : Any> {
    fun fold(onSuccess: ((value: T) -> Unit), onFailure: ((exception: Exception) -> Unit),onServerError: (error: String) -> Unit) {
        when (this) {
            is Success -> onSuccess(this.data)
            is Failure -> onFailure(this.exception)
            is ServerError-> onServerError(this.error)
        }
    }
    /**
     * This two-callback fold ignores ServerError, so a caller using it gets no callback for server
     * errors.
     */
    fun fold(onSuccess: ((value: T) -> Unit), onFailure: ((exception: Exception) -> Unit)) {
        when (this) {
            is Success -> onSuccess(this.data)
            is Failure -> onFailure(this.exception)
            else->{}
        }
    }
    fun onSuccess(onSuccess: ((value: T) -> Unit)) {
        when (this) {
            is Success -> onSuccess(this.data)
            else->{}
        }
    }
    fun onFailure(onFailure: ((exception: Exception) -> Unit)) {
        when (this) {
            is Failure -> onFailure(this.exception)
            else->{}
        }
    }

    val isSuccess: Boolean
              get() = this is Success

    /**
     * isFailure is false for ServerError, so both flags are false in that case.
     */
    val isFailure: Boolean
        get() = this is Failure

    data class Failure(val exception: Exception) : Result<Nothing>()
    data class ServerError(val error: String) : Result<Nothing>()
    data class Success<out T : Any>(val data: T) : Result<T>()

}
