package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException

/**
 * An I/O failure carrying an HTTP status.
 *
 * [code] is the HTTP status code.
 * [errorBody] is the response body string.
 */
internal class HttpException(val code: Int, val errorBody: String) :
    IOException("HTTP $code: $errorBody")
