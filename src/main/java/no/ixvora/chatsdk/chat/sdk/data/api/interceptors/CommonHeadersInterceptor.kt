/*
 * Adds a fixed set of client and host-app identification headers to every outgoing OkHttp request.
 * The platform and device id come from Session, and the app name, package and version come from
 * the Android PackageManager. The companion builds the same headers as a map through a throwaway
 * instance, so both paths share getHostAppInfo. The client version string is written in both
 * places and must be changed in both.
 */
package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

import android.content.Context
import android.os.Build

import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.Session

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that adds common headers to all requests.
 */
class CommonHeadersInterceptor(
    val session: Session,
    private val context: Context
) : Interceptor {
    companion object {
        fun defaultHeaders(session: Session, context: Context): Map<String, String> {
            // A throwaway instance is created only to reach the private lookup; its session field
            // is never used by that lookup.
            val info = CommonHeadersInterceptor(session, context).getHostAppInfo()
            return mapOf(
                "kindly-chat-client" to session.platform,
                "kindly-chat-version" to "1.0.86",
                "kindly-chat-uuid" to session.deviceId,
                "kindly-host-app-name" to info.appName,
                "kindly-host-app-package" to info.packageName,
                "kindly-host-app-version" to info.versionName,
                "kindly-host-app-version-code" to info.versionCode.toString()
            )
        }
    }

    data class HostAppInfo(
        val appName: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long
    )

    private fun getHostAppInfo(): HostAppInfo {
        return try {
            val pm = context.packageManager
            val packageName = context.packageName
            val packageInfo = pm.getPackageInfo(packageName, 0)
            val applicationInfo = pm.getApplicationInfo(packageName, 0)
            
            val appName = pm.getApplicationLabel(applicationInfo).toString()
            // versionName can be null on PackageInfo, so it falls back to "unknown".
            val versionName = packageInfo.versionName ?: "unknown"
            // From API 28, longVersionCode holds versionCodeMajor in its upper 32 bits; with no
            // major set, a versionCode of 42 gives 42L either way.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            
            HostAppInfo(appName, packageName ?: "unknown", versionName, versionCode)
        } catch (e: Exception) {
            Logger.log("Failed to get host app info: ${e.message}")
            // If any lookup throws, every field except the package name falls back to "unknown" or
            // 0, so the headers are still sent.
            HostAppInfo("unknown", context.packageName ?: "unknown", "unknown", 0L)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        
        val original = chain.request()
        Logger.log("intercepting request: ${original.url}")
        // Host info is read again on every request; nothing is cached.
        val hostAppInfo = getHostAppInfo()
        // addHeader appends rather than replaces, so a request that already carries one of these
        // headers ends up with two values.
        val request = original.newBuilder()
            .addHeader("kindly-chat-client", session.platform)
            .addHeader("kindly-chat-version", "1.0.86")
            .addHeader("kindly-chat-uuid", session.deviceId)
            .addHeader("kindly-host-app-name", hostAppInfo.appName)
            .addHeader("kindly-host-app-package", hostAppInfo.packageName)
            .addHeader("kindly-host-app-version", hostAppInfo.versionName)
            .addHeader("kindly-host-app-version-code", hostAppInfo.versionCode.toString())
            .build()
        return chain.proceed(request)
    }
}
