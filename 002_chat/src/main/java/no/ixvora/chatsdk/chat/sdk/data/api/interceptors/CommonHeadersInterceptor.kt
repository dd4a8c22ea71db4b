/*
 * Builds client-identity headers from the Session and host-app headers from the Android
 * PackageManager, and adds them to each request passing through intercept. defaultHeaders yields
 * the same seven name/value pairs as a map. The hard-coded version string appears in both places,
 * so the two lists must change together. Host app details are looked up on every call without
 * caching. Any lookup exception falls back to "unknown" values and version code 0 instead of
 * failing the request.
 */
package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

import android.content.Context
import android.os.Build

import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.Session

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches the `kindly-chat-*` client-identity headers and the
 * `kindly-host-app-*` host app headers to every outgoing request.
 */
class CommonHeadersInterceptor(
    val session: Session,
    private val context: Context,
) : Interceptor {

    companion object {
        /**
         * Returns the same headers that [intercept] adds to a request, as a map.
         */
        fun defaultHeaders(session: Session, context: Context): Map<String, String> {
            // A temporary instance is created only to reach the private getHostAppInfo, which
            // needs the context.
            val hostAppInfo = CommonHeadersInterceptor(session, context).getHostAppInfo()
            return mapOf(
                "kindly-chat-client" to session.platform,
                "kindly-chat-version" to "2.0.13",
                "kindly-chat-uuid" to session.deviceId,
                "kindly-host-app-name" to hostAppInfo.appName,
                "kindly-host-app-package" to hostAppInfo.packageName,
                "kindly-host-app-version" to hostAppInfo.versionName,
                "kindly-host-app-version-code" to hostAppInfo.versionCode.toString(),
            )
        }
    }

    /**
     * versionCode is a Long so it can hold the full value of longVersionCode.
     */
    data class HostAppInfo(
        val appName: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
    )

    private fun getHostAppInfo(): HostAppInfo {
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            // Flag 0 asks for no extra package data. Both lookups use the host app's own package
            // name.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            val appName = packageManager.getApplicationLabel(applicationInfo).toString()
            val versionName = packageInfo.versionName ?: "unknown"
            // From API 28 the long version code is used. Older versions only expose the int
            // versionCode, which is widened here, so the header is always a decimal Long string.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            HostAppInfo(
                appName = appName,
                packageName = packageName ?: "unknown",
                versionName = versionName,
                versionCode = versionCode,
            )
        } catch (e: Exception) {
            // Catching Exception also covers PackageManager.NameNotFoundException. The fallback
            // keeps every header value non-null, so intercept can still add all seven headers.
            Logger.log("Failed to get host app info: ${e.message}")
            HostAppInfo(
                appName = "unknown",
                packageName = context.packageName ?: "unknown",
                versionName = "unknown",
                versionCode = 0L,
            )
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Logs the full URL of every request, including any query string.
        Logger.log("intercepting request: ${request.url}")
        val info = getHostAppInfo()
        // addHeader appends, so a request that already carries one of these names will send that
        // header twice.
        val newRequest = request.newBuilder()
            .addHeader("kindly-chat-client", session.platform)
            .addHeader("kindly-chat-version", "2.0.13")
            .addHeader("kindly-chat-uuid", session.deviceId)
            .addHeader("kindly-host-app-name", info.appName)
            .addHeader("kindly-host-app-package", info.packageName)
            .addHeader("kindly-host-app-version", info.versionName)
            .addHeader("kindly-host-app-version-code", info.versionCode.toString())
            .build()
        return chain.proceed(newRequest)
    }
}
