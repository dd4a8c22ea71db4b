/*
 * Contract for fetching, caching, refreshing, clearing and authenticating with a JWT.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

interface AuthGeneratorActor {
    fun saveAuthToken(token: String)
    /**
     * By default, calls without an argument always refresh.
     */
    suspend fun getAuthToken(forceNew: Boolean = true): String?
    suspend fun refreshAuthToken(): String?
    fun deleteAuthToken()
    suspend fun authenticateWithAuthToken(forceNew: Boolean? = null)
    fun isAboutToExpire(token: String): Boolean?
    fun isAboutToExpire(): Boolean?
}
