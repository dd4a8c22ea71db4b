/*
 * Builds the networking stack in a fixed order: an OkHttpClient with timeouts and three
 * interceptors, then a Retrofit instance around that client, then the service interfaces created
 * from that Retrofit.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.util.concurrent.TimeUnit

import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.AuthInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.CommonHeadersInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.LoggingInterceptor
import no.ixvora.chatsdk.chat.sdk.data.core.gson
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Seconds, shared by the connect, read and write timeouts.
 */
private const val TIMEOUT = 30L
/**
 * Provide Retrofit.
 */
internal fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
    // The base URL is read from the runtime environment only once, when this Retrofit is built.
    return Retrofit.Builder()
        .baseUrl(Config.baseUrl(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride()))
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
}
/**
 * Provide OkHttpClient
 */
internal fun provideOkHttpClient(
    authInterceptor: AuthInterceptor,
    commonHeadersInterceptor: CommonHeadersInterceptor,
    loggingInterceptor: LoggingInterceptor,
    localDataStore: LocalDataStore
): OkHttpClient {
    return OkHttpClient.Builder()
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .apply {
            // OkHttp runs interceptors in the order they are added, so the logging interceptor
            // receives each request before the auth and common-header interceptors can change it.
            addInterceptor(loggingInterceptor)
            addInterceptor(authInterceptor)
            addInterceptor(commonHeadersInterceptor)
        }
        .build()
}
/**
 * Provide Api
 */
internal fun provideApi(retrofit: Retrofit): Api {
    // Both services share one Retrofit and one client, so they share its timeouts and
    // interceptors.
    return retrofit.create(Api::class.java)
}
/**
 * Provide settings api.
 */
internal fun provideSettingsApi(retrofit: Retrofit): SettingsApi {
    return retrofit.create(SettingsApi::class.java)
}
