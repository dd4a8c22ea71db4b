/*
 * Declares one string constant that only code in this file can see.
 */
package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

/**
 * Being const, the value is inlined wherever it is used.
 */
private const val TAG = "LoggingInterceptor"
