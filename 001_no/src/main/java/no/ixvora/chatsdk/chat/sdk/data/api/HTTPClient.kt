package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private const val TAG = "HTTPClient"

/**
 * Suspend extension methods to await okhttp3 requests.
 */
internal suspend fun Call.await() = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Cancelling the call makes OkHttp report an IOException. The coroutine is already
            // cancelled, so that exception is dropped.
            if (continuation.isCancelled) return
            continuation.resumeWithException(e)
        }

        // Every HTTP status resumes normally, not only 2xx. The caller owns the response and must
        // close it.
        override fun onResponse(call: Call, response: okhttp3.Response) = continuation.resume(response)
    })
}
