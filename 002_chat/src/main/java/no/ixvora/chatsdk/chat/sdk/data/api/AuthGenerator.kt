package no.ixvora.chatsdk.chat.sdk.data.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import no.ixvora.chatsdk.chat.AuthTokenRequest
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KindlyAuthCredentials
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.core.AuthAttempt
import no.ixvora.chatsdk.chat.sdk.data.core.AuthOutcome
import no.ixvora.chatsdk.chat.sdk.data.core.AuthState
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

class AuthGenerator(
	var chatManager: ChatManager,
	var dispatcher: CoroutineDispatcher,
	var localDataStore: LocalDataStore,
	var config: CoreSDKConfig,
) : AuthGeneratorActor {
	/**
	 * Sealed, so the `when` over it in callers is exhaustive without an else branch.
	 */
	sealed interface TokenFetch {
		data class Fetched(val credentials: KindlyAuthCredentials) : TokenFetch

		data class Failed(val attempt: AuthAttempt) : TokenFetch
	}

	/**
	 * Returns the receiver so a result can be reported and returned in one expression.
	 */
	private fun AuthAttempt.report(action: String): AuthAttempt {
		MetricsService.sendEvent(
			MetricKeys.AUTH_EVENT, attributes = toLabels(action)
		)

		return this
	}

	/**
	 * Every failed attempt also wipes stored tokens and expiries, so the next attempt always asks
	 * the provider.
	 */
	private fun markUnauthenticated() {
		storeAuthState(AuthState.AUTHENTICATION_FAILED)
		deleteAuthToken()
	}

	// ---- Token acquisition -------------------------------------------------

	/**
	 * Acquires credentials for an authentication attempt. Normally reuses the
	 * token the SDK persisted alongside its expiry: the host auth-token provider
	 * is only called on a fresh session ([forceNew]), when no token is stored, or
	 * when that stored token is about to expire.
	 */
	private suspend fun fetchTokenForAuth(
		forceNew: Boolean,
		reason: AuthTokenRequest.Reason,
	): TokenFetch {
		val stored = readStoredCredentials()
		// Reuse the persisted token unless a fresh one is forced or it is about to
		// expire. A token is stored at this point, so `isAboutToExpire()` is
		// never null here.
		if (!forceNew && stored != null && isAboutToExpire() != true) {
			return TokenFetch.Fetched(stored)
		}

		// Provider-driven refresh; an expiry-driven re-fetch is reported as EXPIRED
		// regardless of where the auth attempt itself was triggered from.
		return refreshAuthTokenDetailed(if (forceNew || stored == null) reason else AuthTokenRequest.Reason.EXPIRED)
	}

	/**
	 * Asks the host for a fresh auth token (via the rich provider when configured,
	 * otherwise the plain provider) and persists it. Keeps the failure reason
	 * ([AuthAttempt]) so callers can report precisely why auth could not start.
	 */
	private suspend fun refreshAuthTokenDetailed(
		reason: AuthTokenRequest.Reason,
	): TokenFetch {
		// This is checked again here because getAuthToken and refreshAuthToken reach this method
		// without going through authenticateAndReport.
		if (!config.hasAuthProvider) return TokenFetch.Failed(AuthAttempt(AuthOutcome.NO_PROVIDER))
		val request = AuthTokenRequest(chatId = localDataStore.getChatId(), reason = reason)

		val credentials = try {
			// TimeoutCancellationException is a subclass of CancellationException, so its catch
			// must stay first; otherwise a timeout would be rethrown instead of becoming
			// PROVIDER_TIMEOUT.
			withTimeout(FETCH_TOKEN_TIMEOUT_MS) {
				// If the rich provider returns null, the plain provider is asked. If neither
				// provider is set, the `!!` throws and the catch below reports PROVIDER_THREW.
				config.authCredentialsProvider?.fetchCredentials(request)
					?: KindlyAuthCredentials(config.authTokenProvider!!.fetchToken(request))
			}
		} catch (e: TimeoutCancellationException) {
			Logger.log(
				LogLevelEnum.WARNING,
				TAG,
				"auth token fetch timed out after ${FETCH_TOKEN_TIMEOUT_MS}ms (reason=$reason)"
			)

			return TokenFetch.Failed(AuthAttempt(AuthOutcome.PROVIDER_TIMEOUT))
		} catch (e: CancellationException) {
			// Never swallow structured-concurrency cancellation.
			throw e
		} catch (e: Exception) {
			Logger.log(
				LogLevelEnum.WARNING,
				TAG,
				"auth token fetch threw ${e::class.java.simpleName} (reason=$reason)"
			)
			SentryHelper.reportError(e, context = mapOf("action" to "auth_token_provider_threw"))

			return TokenFetch.Failed(
				AuthAttempt(AuthOutcome.PROVIDER_THREW, throwableClass = e::class.java.simpleName)
			)
		}

		if (!credentials.hasToken) {
			Logger.log(LogLevelEnum.WARNING, TAG, "auth token fetch returned an empty token (reason=$reason)")

			return TokenFetch.Failed(AuthAttempt(AuthOutcome.PROVIDER_RETURNED_EMPTY))
		}

		// This must run before isAboutToExpire(), which reads the stored credentials. Saving also
		// resets the gateway expiry to 0, so only the host expiry and the `exp` claim decide the
		// check below.
		saveAuthCredentials(credentials)
		// A token that is already inside the refresh window right after storing it
		// is discarded and reported as expired on arrival.
		val expiresAt = isAboutToExpire()
		if (expiresAt == true) {
			Logger.log(
				LogLevelEnum.WARNING,
				TAG,
				"auth token fetch returned an already-expired token, discarding it (reason=$reason)"
			)
			deleteAuthToken()

			return TokenFetch.Failed(AuthAttempt(AuthOutcome.EXPIRED_ON_ARRIVAL))
		}

		return TokenFetch.Fetched(credentials)
	}


	// ---- Authentication ------------------------------------------------------

	/**
	 * Acquires a token and authenticates, returning a precise [AuthAttempt]. This
	 * is the preferred entry point: the returned attempt says exactly why auth did
	 * or did not succeed, and every attempt is reported to metrics.
	 */
	suspend fun authenticateAndReport(
		forceNew: Boolean? = null,
		reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT,
	): AuthAttempt = withContext(dispatcher) {
		if (!config.hasAuthProvider) {
			return@withContext AuthAttempt(AuthOutcome.NO_PROVIDER)
				.report("authenticate")
		}

		// Reuse the persisted token unless a fresh one is requested; the host
		// provider is only consulted on a forced session or when that stored token
		// is about to expire.
		val newCredentials = when (val fetched = fetchTokenForAuth(forceNew ?: false, reason)) {
			is TokenFetch.Failed -> {
				// Even when the client could not provide a token, the attempt must
				// clear local auth state.
				markUnauthenticated()

				return@withContext fetched.attempt
					.report("fetch_token")
			}

			is TokenFetch.Fetched -> fetched.credentials
		}

		// The gateway expiry may be null; it is stored only on success.
		val (attempt, serverExpiresAt) = chatManager.authenticate(newCredentials)
		if (attempt.outcome.authenticated) {
			// Persist the gateway-advertised expiry so the next auth can reuse the
			// stored token instead of re-calling the host provider.
			localDataStore.setAuthServerExpiresAt(serverExpiresAt ?: 0L)
			storeAuthState(AuthState.AUTHENTICATED)
		} else {
			markUnauthenticated()
		}

		return@withContext attempt
			.report("authenticate")
	}

	/** Acquires a token and authenticates, discarding the attempt detail (see [authenticateAndReport]). */
	override suspend fun authenticateWithAuthToken(
		forceNew: Boolean?,
		reason: AuthTokenRequest.Reason,
	) {
		authenticateAndReport(forceNew, reason)
	}

	/**
	 * Ends the authenticated session and clears local auth state. When no token
	 * is stored, the chat manager is not called and only the local state is reset.
	 */
	suspend fun deauthenticate(): Result<Unit> = withContext(dispatcher) {
		val credentials = readStoredCredentials()

		if (credentials == null) {
			storeAuthState(AuthState.NONE)
			return@withContext Result.success(Unit)
		}

		// Local tokens are cleared even when invalidation fails, and that failure is still
		// returned to the caller.
		val result = chatManager.invalidateAuth(credentials)

		deleteAuthToken()
		storeAuthState(AuthState.NONE)

		result
	}


	// ---- Expiry inspection ---------------------------------------------------

	/**
	 * Whether the stored token is about to expire, or `null` when no token is
	 * stored. Shared by the persisted-token lookup in [fetchTokenForAuth].
	 */
	override fun isAboutToExpire(): Boolean? =
		readStoredCredentials()?.let {
			// With no known expiry this is false, so a stored token without any expiry is reused
			// until the gateway rejects it.
			isWithinRefreshWindow(effectiveExpiry())
		}

	/** Whether [token] is expiring within the refresh window, or `null` when it is empty. */
	override fun isAboutToExpire(token: String): Boolean? {
		if (token.isEmpty()) return null

		// Use the earliest of the gateway-asserted expiry, the host-provided expiry
		// and the token's own `exp` claim.
		val serverExpiresAt = localDataStore.getAuthServerExpiresAt().takeIf { it > 0L }
		val hostExpiresAt = localDataStore.getAuthHostExpiresAt().takeIf { it > 0L }

		// The stored gateway and host expiries are combined with this token's claim. For example,
		// an earliest expiry of 1_000 s with the 30 s grace counts as about to expire from 970 s
		// on, inclusive.
		return isWithinRefreshWindow(earliestExpiry(serverExpiresAt, hostExpiresAt, expiryClaim(token)))
	}

	/** The earliest known expiry of the stored credentials, or `null` if none is known. */
	internal fun effectiveExpiry(): Long? {
		val serverExpiresAt = localDataStore.getAuthServerExpiresAt().takeIf { it > 0L }
		val hostExpiresAt = localDataStore.getAuthHostExpiresAt().takeIf { it > 0L }
		val bearerExpiresAt = readStoredCredentials()?.bearerToken?.let { expiryClaim(it) }

		return earliestExpiry(serverExpiresAt, hostExpiresAt, bearerExpiresAt)
	}


	// ---- Token storage --------------------------------------------------------

	/** Persists a bearer token; it is used until it expires. */
	override fun saveAuthToken(token: String) {
		saveAuthCredentials(KindlyAuthCredentials(token))
	}

	/** Persists the full credential set (any token may be absent). */
	internal fun saveAuthCredentials(credentials: KindlyAuthCredentials) {
		// Absent values are stored as "" or 0L; readStoredCredentials and the expiry readers turn
		// them back into null.
		localDataStore.setJwtToken(credentials.idToken ?: "")
		localDataStore.setAccessToken(credentials.accessToken ?: "")
		localDataStore.setAuthIssuer(credentials.issuer ?: "")
		localDataStore.setAuthHostExpiresAt(credentials.expiresAt ?: 0L)
		// A new host token invalidates the previous host's gateway expiry.
		localDataStore.setAuthServerExpiresAt(0L)
	}

	/** The stored credential set, or `null` if no token is present. */
	internal fun readStoredCredentials(): KindlyAuthCredentials? {
		val stored = KindlyAuthCredentials(
			idToken = localDataStore.getJwtToken().ifEmpty { null },
			accessToken = localDataStore.getAccessToken().ifEmpty { null },
			issuer = localDataStore.getAuthIssuer().ifEmpty { null },
			expiresAt = localDataStore.getAuthHostExpiresAt().takeIf { it > 0L },
		)

		// Returns null unless the credential set reports a token, so a lone issuer or expiry does
		// not count as stored.
		return if (stored.hasToken) stored else null
	}

	/**
	 * Returns an auth token for the request, refreshing from the provider when
	 * forced or when the stored one is about to expire. Returns null when no
	 * provider is configured.
	 */
	override suspend fun getAuthToken(
		forceNew: Boolean,
		reason: AuthTokenRequest.Reason,
	): String? {
		if (!config.hasAuthProvider) return null
		if (forceNew) return refreshAuthToken(reason)
		// Refresh (provider-driven) when the stored token is about to expire;
		// otherwise reuse it. When `isAboutToExpire()` is null there is no stored
		// token, so null is returned.
		if (isAboutToExpire() == true) return refreshAuthToken(AuthTokenRequest.Reason.EXPIRED)

		// Null when no token is stored.
		return readStoredCredentials()?.bearerToken
	}

	/** Fetches and persists a fresh token; null if it could not be fetched. */
	override suspend fun refreshAuthToken(reason: AuthTokenRequest.Reason): String? =
		when (val fetch = refreshAuthTokenDetailed(reason)) {
			is TokenFetch.Fetched -> fetch.credentials.bearerToken
			is TokenFetch.Failed -> {
				// Failures on this path are reported here. authenticateAndReport calls
				// refreshAuthTokenDetailed directly and reports on its own, so nothing is reported
				// twice.
				fetch.attempt.report("fetch_token")
				null
			}
		}

	/** Clears the locally persisted authentication tokens. */
	override fun deleteAuthToken() {
		localDataStore.setJwtToken("")
		localDataStore.setAccessToken("")
		localDataStore.setAuthIssuer("")
		localDataStore.setAuthHostExpiresAt(0L)
		localDataStore.setAuthServerExpiresAt(0L)
	}

	fun storeAuthState(authState: AuthState) {
		localDataStore.setUserAuthState(authState.toString())
	}

	companion object {
		private const val TAG = "AuthGenerator"

		/** Max time to await the host auth-token provider before failing fast. */
		internal const val FETCH_TOKEN_TIMEOUT_MS = 15_000L

		/**
		 * Seconds before its expiry at which a token is treated as about to expire
		 * and freshly re-fetched.
		 */
		internal const val REFRESH_GRACE_PERIOD_SECONDS = 30L

		/**
		 * The refresh policy: a token is about to expire once its expiry minus the
		 * grace window has passed. `null` means the expiry is unknown, which is
		 * reported as not about to expire.
		 */
		internal fun isWithinRefreshWindow(
			expiry: Long?,
			nowSeconds: Long = System.currentTimeMillis() / 1000L,
		): Boolean =
			expiry != null && nowSeconds >= expiry - REFRESH_GRACE_PERIOD_SECONDS

		/**
		 * The provider-claimed expiry (`exp` claim, epoch seconds) decoded from a
		 * bearer token, or `null` when it cannot be read. [decode] turns the raw
		 * payload segment into bytes; by default the `android.util.Base64` impl
		 * is used.
		 */
		internal fun expiryClaim(
			token: String,
			decode: (String) -> ByteArray = ::decodeBase64UrlSegment,
		): Long? = try {
			// A JWT is header.payload.signature, and only the payload segment at index 1 is read.
			val parts = token.split(".")

			if (parts.size < 2) {
				null
			} else {
				val claims = Json.parseToJsonElement(String(decode(parts[1]))).jsonObject

				// A missing, non-integer or non-positive `exp` yields null, meaning the expiry is
				// unknown.
				claims["exp"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0L }
			}
		} catch (_: Exception) {
			// Any decode or parse failure, including a payload that is not a JSON object, also
			// yields an unknown expiry.
			null
		}

		/** Decodes a JWT payload segment – Base64URL with padding omitted. */
		private fun decodeBase64UrlSegment(segment: String): ByteArray =
			android.util.Base64.decode(segment, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)

		/**
		 * The earliest effective expiry across all known sources — each nullable
		 * value is epoch seconds, and non-positive values must be mapped to `null`
		 * by the caller.
		 */
		internal fun earliestExpiry(
			serverExpiresAt: Long?,
			hostExpiresAt: Long?,
			bearerExpiresAt: Long?,
		): Long? = listOfNotNull(serverExpiresAt, hostExpiresAt, bearerExpiresAt).minOrNull()

		/**
		 * These match the action strings passed to report() as literals.
		 */
		const val ACTION_FETCH_TOKEN = "fetch_token"
		const val ACTION_AUTHENTICATE = "authenticate"
		const val ACTION_SESSION_OUTCOME = "session_outcome"
	}
}
