package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.KindlyAuthCredentials

/**
 * Maps credentials to headers: an empty list without a bearer token; otherwise Authorization, then
 * X-Access-Token when present, then X-Auth-Issuer when the issuer is non-empty.
 */
internal fun KindlyAuthCredentials.httpHeaders(): List<HTTPHeader> {
    val headers = mutableListOf<HTTPHeader>()
    val currentBearerToken = bearerToken ?: return headers
    headers.add(HTTPHeader.kindlyUserAuthorization(currentBearerToken))
    companionAccessToken?.let { headers.add(HTTPHeader.kindlyAccessToken(it)) }
    issuer
        ?.takeIf { it.isNotEmpty() }
        ?.let { headers.add(HTTPHeader.kindlyAuthIssuer(it)) }
    return headers
}
