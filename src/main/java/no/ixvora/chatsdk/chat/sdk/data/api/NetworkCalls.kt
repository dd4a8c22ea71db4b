/*
 * Wraps each chat-backend operation in a Promise, or in one case a Deferred, that runs on a new
 * CoroutineScope built from the injected dispatcher. Each public method starts a coroutine and
 * passes the caller's resolve and reject callbacks to a matching ...Request call, which settles
 * the promise. The Api, SettingsApi, ChatManager and HTTP client dependencies come lazily from the
 * SDK's isolated Koin container on first read. That container therefore has to hold those
 * definitions before any request runs. No scope or job is shared between calls, so one call's
 * coroutine is never cancelled with another's.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.getKoin
import android.net.Uri
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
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
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * The dispatcher is kept both here and in the superclass constructor, so every per-call scope in
 * this class runs on it.
 */
class NetworkCalls(
	private val dispatcher: CoroutineDispatcher,
	internal val session: Session, internal val config: CoreSDKConfig
                  ): NetworkCallsUseCase(dispatcher), KoinComponent {

	/**
	 * Resolved once, on first read, from the root scope of the isolated container and then reused;
	 * reading it before an Api definition is registered makes the Koin lookup fail.
	 */
	internal val api: Api by lazy {
		getKoin().scopeRegistry.rootScope.get()
	}

	internal val settingsApi: SettingsApi by lazy {
		getKoin().scopeRegistry.rootScope.get()
	}

	internal val chatManager: ChatManager by lazy {
		getKoin().scopeRegistry.rootScope.get()
	}

	/** The kotlinx-serialization client for the helpers, on the same OkHttpClient as [api]. */
	internal val httpClient: HTTPClient by lazy {
		// The type fetched from the root scope is inferred from HTTPClient's constructor
		// parameter, so changing that parameter changes which Koin definition is looked up.
		HTTPClient(getKoin().scopeRegistry.rootScope.get())
	}

	/** Full URL for a single settings GET. When [market] is set, targets `{baseUrl}{botKey}/{market}.json`. */
	internal fun settingsFullUrl(botKey: String, market: String?): String {
		// For example, with botKey "abc" and market "no" the result is the base followed by
		// "abc/no.json"; a null or empty market gives the base followed by "abc.json". The base
		// depends on the current runtime environment and any custom override.
		val base = Config.settingsUrl(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride())
		return if (!market.isNullOrEmpty()) {
			"$base$botKey/$market.json"
		} else {
			"$base$botKey.json"
		}
	}

    // Koin registry taken from the SDK's isolated context instead of the global one
    override fun getKoin(): Koin = MyIsolatedKoinContext.getKoin()


    /**
     * Fetch settings
     * Returns a Deferred that completes with the Result of fetching the SettingsResponse.
     */
    fun fetchSettingsDeferred(botKey: String): Deferred<Result<SettingsResponse>>
            = CoroutineScope(dispatcher).async {
        // FetchSettingsResult is built with this instance and the bot key and then invoked at
        // once; its outcome goes through wrapResult to become the Deferred's value, and the scope
        // is not tied to the caller's lifecycle.
        wrapResult {
            FetchSettingsResult(this@NetworkCalls, botKey)()
        }
    }

    /**
     * Same fetch as the Deferred form, but the outcome goes through fetchSettingsRequest, which
     * gets resolve before reject.
     */
    fun fetchSettings(botKey: String): Promise<SettingsResponse>
        = Promise { resolve, reject ->
        CoroutineScope(dispatcher).launch {

			fetchSettingsRequest(botKey,resolve,reject
			)
        }
    }

	fun triggerDialogue(id: String): Promise<MessageActionResponse>
		= Promise { resolve, reject ->
		CoroutineScope(dispatcher).launch {
			// Here reject comes before resolve, unlike fetchSettings; each ...Request fixes its
			// own callback order, so arguments must follow it.
			triggerDialogueRequest(id, reject,
				resolve)
		}
	}

	fun setNotificationtoken(
		token: String
	): Promise<NotificationServiceResponseModel>
		= Promise { resolve, reject ->
		CoroutineScope(dispatcher).launch {
			// Resolve is passed as a trailing lambda that forwards the response unchanged.
			setNotificationtokenRequest( token, reject
			) { sessionResponse ->
				resolve(sessionResponse)
			}
		}
	}

	fun endHandover(
		): Promise<Unit>
		= Promise { resolve, reject ->
		CoroutineScope(dispatcher).launch {
			endHandoverRequest(reject, resolve)
		}
	}

	fun notifyUploadSuccess(temporaryChatMessageID: String, attachmentID: List<String>, exchangeId: String): Promise<Unit>
		= Promise { resolve, reject ->
		CoroutineScope(dispatcher).launch {
			// The wrapper takes the message ID first, but the request receives attachmentID first;
			// both are positional, so the order must match the request's signature.
			notifyUploadSuccessRequest( attachmentID, temporaryChatMessageID, exchangeId
				, reject,
				resolve)
		}
	}

    fun uploadFileToGSS(uploadURL: String, type: String, fileBody: RequestBody): Promise<Unit>{
        return  Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                uploadFileToGSSRequest( uploadURL, type, fileBody, reject,
                    resolve)
            }
        }
    }

    fun uploadToKindlyWebService(
		path: String
	): Promise<ListAttachmentResponse> {

        return  Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                uploadToKindlyWebServiceRequest(path, reject,
                    resolve)
            }
        }
	}



    /**
     * By default the upload is tagged INPUT_FIELD and has no creation callback; when one is
     * supplied it is forwarded so the caller can learn the attachment ID before the promise
     * settles.
     */
    fun uploadFile(
        uri: Uri,
        exchangeId: String?,
        context: AttachmentUploadContext = AttachmentUploadContext.INPUT_FIELD,
        onAttachmentCreated: ((id: String) -> Unit)? = null

    ): Promise<ListAttachmentResponse> {
        return  Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                uploadFileRequest( uri, reject,
                    onAttachmentCreated, context, exchangeId,  resolve)
            }
        }
    }

	fun uploadFiles(
		uris: List<Uri>,
		chatMessageId: String
	): Promise<ListAttachmentResponse> {
		return  Promise { resolve, reject ->
			CoroutineScope(dispatcher).launch {
				// All URIs and the chat message ID go in one request, and a single
				// ListAttachmentResponse settles the promise.
				uploadFilesRequest(uris, reject, chatMessageId,
					resolve)
			}
		}
	}

	fun notifyUploadSuccessForm(
		attachmentID: List<String>,
		chatMessageId: String
		): Promise<Unit> {
		return  Promise { resolve, reject ->
			CoroutineScope(dispatcher).launch {
				notifyUploadSuccessFormRequest( attachmentID, chatMessageId, reject,
					resolve)
			}
		}
	}

	fun notifyUploadSuccessButton(
		attachmentID: List<String>,
		temporaryChatMessageId: String,
		exchangeId: String
		): Promise<Unit> {
		return  Promise { resolve, reject ->
			CoroutineScope(dispatcher).launch {
				notifyUploadSuccessButtonRequest( attachmentID, temporaryChatMessageId, exchangeId, reject,
					resolve)
			}
		}
	}

    fun notifyUploadSuccessInputField(
		attachmentID: List<String>,
		temporaryChatMessageId: String
	): Promise<Unit> {
        return  Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch {
                notifyUploadSuccessInputFieldRequest( attachmentID, temporaryChatMessageId, reject,
                    resolve)
            }
        }
    }

	fun submitForm(
		request: SubmitFormRequest): Promise<SubmitFormResponse>
		= Promise { resolve, reject ->
		CoroutineScope(dispatcher).launch {
			submitFormRequest(request, reject,
				resolve)
		}
	}

    fun pusherAuth(request: PusherAuthRequestDTO): Promise<String>
            = Promise { resolve, reject ->
        CoroutineScope(dispatcher).launch {

			// The promise resolves with the token string the request hands to its trailing lambda.
			pusherAuthRequest(request,
				reject) { token ->
				resolve(token)
			}
		}
    }

    fun getLatestMessages(since: Date): Promise<LatestMessageDTO>
            = Promise { resolve, reject ->
        CoroutineScope(dispatcher).launch {
			getLatestMessagesRequest(since, reject,
				resolve)
		}
    }

    fun submitFeedback(request: SubmitFeedbackFeedbackRequest): Promise<SubmitFeedbackResponse>
            = Promise { resolve, reject ->
        CoroutineScope(dispatcher).launch {
			// Unlike most methods here, the success callback comes before reject.
			submitFeedbackRequest(request, { feedbackResponse ->
                resolve(feedbackResponse)
            }, reject)
        }
    }

    fun switchLanguage(languageCode: String): Promise<Unit> =
        Promise { resolve, reject ->
            CoroutineScope(dispatcher).launch{
				// The success lambda ignores anything the request passes it and always resolves
				// with Unit.
				switchLanguageRequest(languageCode,
					reject) { resolve(Unit) }
			}
        }
}
