/*
 * Exposes chat backend operations as methods that return a Promise or a Deferred, and each call
 * starts a coroutine in a new CoroutineScope on the injected dispatcher. Settings loading is the
 * one path worked out in full here. fetchSettings runs attemptFetchSettings for the requested
 * market, which builds the URL with settingsFullUrl and makes up to three GET attempts. Each
 * attempt applies SettingsOverrideHelper to the body and then decodes it. If a specific market
 * still fails, the whole round is repeated with the 'general' market. The other public methods
 * pass their arguments, plus the promise's resolve and reject, to a matching perform function,
 * which settles the promise.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.core.SettingsOverrideHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceResponseModel
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.PusherAuthRequestDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.LatestMessageDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import okhttp3.RequestBody

/**
 * The dispatcher is passed both to the superclass and to every scope created here, so all network
 * work runs on that one dispatcher.
 */
internal class NetworkCalls(
    private val dispatcher: CoroutineDispatcher,
    private val session: Session,
    private val config: CoreSDKConfig
) : NetworkCallsUseCase(dispatcher) {

    /**
     * Resolved from SDKDependencies on first access rather than at construction, so the dependency
     * only has to exist by the first request.
     */
    private val httpClient: HTTPClient by lazy { SDKDependencies.httpClient }
    private val chatManager: ChatManager by lazy { SDKDependencies.chatManager }

    /**
     * Fetches settings in the background and wraps the outcome in a [Result].
     */
    fun fetchSettingsDeferred(
        botKey: String,
        market: String? = null
    ): Deferred<Result<SettingsResponse>> {
        // The scope is created per call and has no parent job, so the Deferred is not tied to the
        // caller's lifecycle and runs until its block finishes.
        return CoroutineScope(dispatcher).async {
            wrapResult {
                fetchSettingsDeferredResult(botKey, market)
            }
        }
    }

    /**
     * Market-aware with one level of fallback: if the market-specific settings fail
     * after retries, the fetch is repeated with the 'general' market.
     */
    fun fetchSettings(
        botKey: String,
        market: String? = null
    ): Promise<SettingsResponse> {
        // The executor launches the work and returns at once; the promise settles later, when the
        // coroutine calls resolve or reject.
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // The first round uses the requested market as given, which may be null and then
                // targets the market-less URL.
                val marketResult = attemptFetchSettings(botKey, market)
                if (marketResult.isSuccess) {
                    resolve(marketResult.getOrThrow())
                    return@launch
                }

                // Fallback is only tried for a specific, non-general market. A null, empty or
                // 'general' market rejects with the first round's error.
                if (market.isNullOrEmpty() || market == "general") {
                    reject(
                        marketResult.exceptionOrNull()
                            ?: IOException("fetchSettings failed with no underlying error")
                    )
                    return@launch
                }

                Logger.log(
                    LogLevelEnum.INFO,
                    "NetworkCalls",
                    "Market '$market' settings failed (${marketResult.exceptionOrNull()?.message}); " +
                        "falling back to 'general' market"
                )
                // The breadcrumb records which market failed before the fallback round starts.
                SentryHelper.addBreadcrumb(
                    category = "config",
                    message = "Market settings fallback to general",
                    data = mapOf("requested_market" to market)
                )

                // The fallback round retries in full too. In the worst case that is six requests
                // with 1 s, 2 s, 1 s and 2 s of waiting between them.
                val fallbackResult = attemptFetchSettings(botKey, "general")
                if (fallbackResult.isSuccess) {
                    resolve(fallbackResult.getOrThrow())
                    return@launch
                }

                // The fallback error is preferred, because it describes the last request made.
                reject(
                    fallbackResult.exceptionOrNull()
                        ?: marketResult.exceptionOrNull()
                        ?: IOException("fetchSettings failed")
                )
            }
        }
    }

    /** Full URL for a single settings GET. When [market] is set, targets `{baseUrl}{botKey}/{market}.json`. */
    internal fun settingsFullUrl(botKey: String, market: String?): String {
        // The base comes from the current runtime environment, and a custom override is applied if
        // one is set. botKey is appended without a separator, so base must already end in one.
        val base = Config.settingsUrl(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride())
        // For example, botKey "abc" with market "no" gives base + "abc/no.json", while null or ""
        // gives base + "abc.json".
        return if (!market.isNullOrEmpty()) {
            "$base$botKey/$market.json"
        } else {
            "$base$botKey.json"
        }
    }

    /**
     * One market's worth of attempts with retry. Short-circuits on success. Returns the
     * final failure result on exhaustion so the caller can decide whether to fall back.
     */
    private suspend fun attemptFetchSettings(
        botKey: String,
        market: String?
    ): Result<SettingsResponse> {
        // The URL is computed once and reused for every attempt in this round.
        val url = settingsFullUrl(botKey, market)
        // This label is used only in logs. It tests for null, while the URL tests for
        // null-or-empty, so an empty market is labelled " [market=]" but fetches the market-less
        // URL.
        val marketLabel = if (market != null) " [market=$market]" else ""
        // Two retries give three attempts in total.
        val maxRetries = 2
        val maxAttempts = maxRetries + 1
        var lastError: Throwable? = null

        repeat(maxAttempts) { attemptIndex ->
            val result = wrapResult {
                // The path is empty because urlOverride supplies the complete settings URL.
                val endpoint = Endpoint(path = "", method = HTTPMethod.GET)
                // These headers carry the bot key, the session's uuid and the client name
                // "android".
                val headers = listOf(
                    HTTPHeader.kindlyBotKey(botKey),
                    HTTPHeader.kindlyChatIdentifier(session.uuid),
                    HTTPHeader.kindlyChatClient("android")
                )
                val response = httpClient.requestRaw(
                    endpoint = endpoint,
                    headers = headers,
                    urlOverride = url
                )
                // The body is read before the status check so that an error response's text can go
                // into HttpException. A missing body throws IOException whatever the status code.
                val bodyString = response.body?.string() ?: throw IOException("Empty response body")
                if (!response.isSuccessful) {
                    throw HttpException(response.code, bodyString)
                }
                // Overrides are applied to the raw JSON text before decoding, so they can change
                // any field SettingsResponse reads.
                val transformedBody = SettingsOverrideHelper.applyOverrides(bodyString)
                HTTPClient.json.decodeFromString<SettingsResponse>(transformedBody)
            }

            // repeat is inline, so this returns from attemptFetchSettings at once and skips any
            // remaining attempts.
            if (result.isSuccess) return result

            lastError = result.exceptionOrNull()
            // This is true for attemptIndex 0 and 1 and false for 2, so there is no wait after the
            // final attempt.
            val hasMoreAttempts = attemptIndex < maxRetries
            if (hasMoreAttempts) {
                // The backoff is 1000 ms after the first failure and 2000 ms after the second.
                val delayMs = if (attemptIndex == 0) 1000L else 2000L
                Logger.log(
                    LogLevelEnum.INFO,
                    "NetworkCalls",
                    "fetchSettings failed (attempt ${attemptIndex + 1}/$maxAttempts)$marketLabel, " +
                        "retrying in ${delayMs}ms: ${lastError?.message}"
                )
                delay(delayMs)
            }
        }

        val error = lastError ?: IOException("fetchSettings failed with no underlying error")
        Logger.log(
            LogLevelEnum.ERROR,
            "NetworkCalls",
            "fetchSettings failed after $maxAttempts attempts$marketLabel: ${error.message}"
        )
        // One report is made per exhausted round, so a failed market followed by a failed
        // 'general' fallback reports twice.
        SentryHelper.reportError(
            throwable = error,
            extras = mapOf(
                "action" to "fetch_settings_max_retries",
                "attempts" to maxAttempts.toString()
            )
        )
        // The failure is returned rather than thrown, so fetchSettings can inspect it and decide
        // whether to fall back.
        return Result.failure(error)
    }

    /**
     * Trigger dialogue/action
     */
    fun triggerDialogue(id: String): Promise<MessageActionResponse> {
        // The same pattern repeats for every method below: a fresh scope, launch, then a perform
        // function that gets resolve and reject.
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                performTriggerDialogue(id, resolve, reject)
            }
        }
    }

    /**
     * Set notification token
     */
    fun setNotificationtoken(token: String): Promise<NotificationServiceResponseModel> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                performSetNotificationtoken(token, resolve, reject)
            }
        }
    }

    /**
     * Greet
     */
    fun greet(): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                performGreet(resolve, reject)
            }
        }
    }

    /**
     * End handover
     */
    fun endHandover(): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                performEndHandover(resolve, reject)
            }
        }
    }

    /**
     * Notify upload success
     */
    fun notifyUploadSuccess(
        temporaryChatMessageID: String,
        attachmentID: List<String>,
        exchangeId: String
    ): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // The perform function takes attachmentID before temporaryChatMessageID, which is
                // the reverse of this method's parameter order.
                performNotifyUploadSuccess(attachmentID, temporaryChatMessageID, exchangeId, resolve, reject)
            }
        }
    }

    /**
     * Upload file to GSS
     */
    fun uploadFileToGSS(uploadURL: String, type: String, fileBody: RequestBody): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // The arguments are passed as type, fileBody, uploadURL, not in the order of this
                // method's parameters.
                performUploadFileToGSS(type, fileBody, uploadURL, resolve, reject)
            }
        }
    }

    /**
     * Upload to the Kindly web service
     */
    fun uploadToKindlyWebService(path: String): Promise<ListAttachmentResponse> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                performUploadToKindlyWebService(path, resolve, reject)
            }
        }
    }

    /**
     * Upload file
     */
    fun uploadFile(
        uri: Uri,
        exchangeId: String?,
        context: AttachmentUploadContext = AttachmentUploadContext.INPUT_FIELD,
        onAttachmentCreated: ((attachmentId: String) -> Unit)? = null
    ): Promise<ListAttachmentResponse> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // reject and the optional onAttachmentCreated callback come before context and
                // exchangeId here, and resolve is passed last.
                performUploadFile(uri, reject, onAttachmentCreated, context, exchangeId, resolve)
            }
        }
    }

    /**
     * Upload files
     */
    fun uploadFiles(uris: List<Uri>, chatMessageId: String): Promise<ListAttachmentResponse> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // All uris are handed to one perform call that settles a single
                // ListAttachmentResponse, with reject passed before chatMessageId.
                performUploadFiles(uris, reject, chatMessageId, resolve)
            }
        }
    }

    /**
     * Notify upload success for form
     */
    fun notifyUploadSuccessForm(attachmentID: List<String>, chatMessageId: String): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // This form variant takes a chatMessageId and no exchangeId, unlike the button and
                // upload-success variants.
                performNotifyUploadSuccessForm(attachmentID, chatMessageId, resolve, reject)
            }
        }
    }

    /**
     * Notify upload success for button
     */
    fun notifyUploadSuccessButton(
        attachmentID: List<String>,
        temporaryChatMessageId: String,
        exchangeId: String
    ): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // This mirrors notifyUploadSuccess, but attachmentID comes first in both this
                // method's parameters and the forwarded call.
                performNotifyUploadSuccessButton(attachmentID, temporaryChatMessageId, exchangeId, resolve, reject)
            }
        }
    }

    /**
     * Notify upload success for input field
     */
    fun notifyUploadSuccessInputField(
        attachmentID: List<String>,
        temporaryChatMessageId: String
    ): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // This is the only notify variant without an exchangeId or chat message id besides
                // the temporary one.
                performNotifyUploadSuccessInputField(attachmentID, temporaryChatMessageId, resolve, reject)
            }
        }
    }

    /**
     * Submit form
     */
    fun submitForm(request: SubmitFormRequest): Promise<SubmitFormResponse> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // The request object is forwarded unchanged, and the promise resolves with the
                // decoded SubmitFormResponse.
                performSubmitForm(request, resolve, reject)
            }
        }
    }

    /**
     * Pusher auth
     */
    fun pusherAuth(request: PusherAuthRequestDTO): Promise<String> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // The promise resolves with a String rather than a decoded entity.
                performPusherAuth(request, resolve, reject)
            }
        }
    }

    /**
     * Get latest messages
     */
    fun getLatestMessages(since: Date): Promise<LatestMessageDTO> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // since is passed through as a Date, and any formatting for the request happens in
                // the perform function.
                performGetLatestMessages(since, resolve, reject)
            }
        }
    }

    /**
     * Submit feedback
     */
    fun submitFeedback(request: SubmitFeedbackFeedbackRequest): Promise<SubmitFeedbackResponse> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // Like submitForm, the request is forwarded as is, with its own response type.
                performSubmitFeedback(request, resolve, reject)
            }
        }
    }

    /**
     * Switch language
     */
    fun switchLanguage(languageCode: String): Promise<Unit> {
        return Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                // The promise carries Unit, so callers only learn whether the language switch
                // succeeded or failed.
                performSwitchLanguage(languageCode, resolve, reject)
            }
        }
    }
}
