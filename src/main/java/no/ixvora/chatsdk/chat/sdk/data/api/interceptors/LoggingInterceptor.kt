/*
 * Wraps OkHttp's HttpLoggingInterceptor so every log line goes to the SDK Logger at VERBOSE, with
 * lines that look like image or binary upload data replaced by a fixed notice; bodies are logged
 * only when Utils.isRunningLocally() is true, otherwise level NONE logs nothing.
 */
package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.Utils
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal class LoggingInterceptor() : Interceptor {
    private val interceptor = HttpLoggingInterceptor{ message ->
        if (isImageUploadContent(message)) {
            Logger.log(LogLevelEnum.VERBOSE, "LoggingInterceptor", "okhttp.OkHttpClient: [Image upload data redacted - binary content hidden]")
        } else {
            Logger.log(LogLevelEnum.VERBOSE, "LoggingInterceptor", "okhttp.OkHttpClient: $message")
        }
    }.apply {
        // The level is set once at construction, so a later change in the local check does not
        // affect this instance.
        level = if (Utils.isRunningLocally())
            HttpLoggingInterceptor.Level.BODY
        else HttpLoggingInterceptor.Level.NONE
    }

    // Detects image uploads, large multipart bodies, or lines that are mostly non-printable characters
    private fun isImageUploadContent(message: String): Boolean {
        return message.contains("Content-Type: image/") ||
               message.contains("Content-Disposition: form-data; name=\"image\"") ||
                (message.contains("--") && message.contains("Content-Length:") && message.length > 1000) ||
               (message.length > 100 && message.count { it.code < 32 || it.code > 126 } > message.length * 0.3)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        return interceptor.intercept(chain)
    }
}
