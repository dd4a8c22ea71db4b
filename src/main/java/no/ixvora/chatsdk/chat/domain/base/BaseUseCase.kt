/*
 * Runs use-case bodies on an injected dispatcher and turns their outcome, or any thrown exception,
 * into a Result, so the exception does not reach the caller.
 */
package no.ixvora.chatsdk.chat.domain.base

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import retrofit2.Response

open class BaseUseCase(private val dispatcher: CoroutineDispatcher) {

    suspend fun <T : Any> wrapResult(block: suspend () -> T): Result<T> =
        withContext(dispatcher) {
            try {
                Result.Success(block())
            } catch (exception: Exception) {
                exception.printStackTrace()
                Result.Failure(exception)
            }
        }
    /**
     * A successful response gives Success holding its body cast to T. Any other response gives
     * ServerError with the error body text, or "Unknown error" when there is none.
     */
    suspend fun <T : Any> wrapResponseResult(block: suspend () -> Response<T>): Result<T> =
        withContext(dispatcher) {
            try {
                val response =  block()
                if (response.isSuccessful)
                    Result.Success(response.body() as T)
                else Result.ServerError(response.errorBody()?.string() ?: "Unknown error" )

            } catch (exception: Exception) {
                Result.Failure(exception)
            }
        }

}
