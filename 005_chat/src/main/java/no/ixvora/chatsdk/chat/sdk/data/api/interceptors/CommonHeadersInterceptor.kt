/*
 * Adds identifying headers to each request passing through this OkHttp interceptor: the session's
 * platform and device id, a client version, and the host app's name, package and version read from
 * the package manager. intercept looks up the host app info on every call, then copies the request
 * with the headers added before passing it down the chain. defaultHeaders builds the same keys and
 * values as a map for callers that set headers outside OkHttp.
 */
package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

import android.content.Context
import android.os.Build
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import okhttp3.Interceptor
import okhttp3.Response

class CommonHeadersInterceptor(
    val session: Session,
    private val context: Context
) : Interceptor {

    data class HostAppInfo(
        val appName: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long
    )

    private fun getHostAppInfo(): HostAppInfo {
        /**
         * Any failure in the package lookup falls back to placeholder values, so a header problem
         * never fails the request itself.
         */
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            val appName = packageManager.getApplicationLabel(applicationInfo).toString()

            val versionName = packageInfo.versionName ?: "unknown"
            // longVersionCode exists only from API 28 (P); older devices use the deprecated int
            // versionCode widened to Long, so 42 becomes 42L.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

            HostAppInfo(appName, packageName ?: "unknown", versionName, versionCode)
        } catch (e: Exception) {
            // Only the exception message is logged, and the fallback still tries the package name
            // from the context.
            Logger.log("Failed to get host app info: ${e.message}")
            HostAppInfo(
                appName = "unknown",
                packageName = context.packageName ?: "unknown",
                versionName = "unknown",
                versionCode = 0
            )
        }
    }

    /**
     * Host app info is recomputed on every request; nothing is cached between calls.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        Logger.log("intercepting request: ${original.url}")
        val requestBuilder = original.newBuilder()
        val hostAppInfo = getHostAppInfo()

        // addHeader appends, so a header the caller already set gets a second value rather than
        // being replaced.
        requestBuilder.addHeader("kindly-chat-client", session.platform)
        requestBuilder.addHeader("kindly-chat-version", "1.0.84")
        requestBuilder.addHeader("kindly-chat-uuid", session.deviceId)
        requestBuilder.addHeader("kindly-host-app-name", hostAppInfo.appName)
        requestBuilder.addHeader("kindly-host-app-package", hostAppInfo.packageName)
        requestBuilder.addHeader("kindly-host-app-version", hostAppInfo.versionName)
        requestBuilder.addHeader("kindly-host-app-version-code", hostAppInfo.versionCode.toString())

        val request = requestBuilder.build()
        return chain.proceed(request)
    }

    companion object {
        fun defaultHeaders(session: Session, context: Context): Map<String, String> {
            // Creates a short-lived interceptor just to reach the private lookup; keep these keys
            // and values in step with intercept.
            val interceptor = CommonHeadersInterceptor(session, context)
            val hostAppInfo = interceptor.getHostAppInfo()
            return mapOf(
                "kindly-chat-client" to session.platform,
                "kindly-chat-version" to "1.0.84",
                "kindly-chat-uuid" to session.deviceId,
                "kindly-host-app-name" to hostAppInfo.appName,
                "kindly-host-app-package" to hostAppInfo.packageName,
                "kindly-host-app-version" to hostAppInfo.versionName,
                "kindly-host-app-version-code" to hostAppInfo.versionCode.toString()
            )
        }
    }
}
