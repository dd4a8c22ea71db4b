/*
 * Declares the Retrofit interface for the chat backend, where each suspend method is one HTTP call
 * whose annotations build the path, headers, query and JSON body. Most methods identify the chat
 * with the kindly-chatbubble-token header. connect sends only the kindly-bot-key header, and
 * saveFirebaseToken sends both headers. Methods returning Response hand back the status and error
 * body without throwing. uploadFile, downloadFile and oEmbedRequest take a full URL that replaces
 * the base URL. The companion's Session feeds the default chat client header of postMessage, so
 * Session must be registered before that default is first evaluated.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.ContactDetailsResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.ContactDetailsAction
import no.ixvora.chatsdk.chat.koinInstance
import java.util.TimeZone

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.ButtonAction
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectModel
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.DeleteChatLogsResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.LanguageSwitchRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceRequestModel
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceResponseModel
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData
import no.ixvora.chatsdk.chat.sdk.data.entity.TriggerDialogueRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.ListAttachments
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.PusherAuthRequestDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ButtonAttachmentComplete
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.CompleteAttachment
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.FormAttachmentComplete
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.InputFieldAttachmentComplete
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.LatestMessageDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.PusherAuthResponseDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Api holds the endpoints of the chat bubble API that we use.
 */
interface Api {

    /**
     * Kotlin fills in this default at the call site, so Retrofit always receives an explicit value
     * read from the shared session.
     */
    @POST("message")
    suspend fun postMessage(
        @Header("kindly-chatbubble-token") kindlyToken: String,
        @Body message: MessageSDK,
        @Header("kindly-chat-client") chatClient: String = session.platform
    ): Response<MessageResponse>

    /**
     * Gson decodes the reply into an untyped map, so JSON numbers arrive as Double and nested
     * objects as maps, and callers must cast them. The Authorization value is sent exactly as
     * passed, including any scheme prefix the caller adds.
     */
    @POST("auth/chat")
    suspend fun authenticate(
        @Header("kindly-chatbubble-token") token: String,
        @Header("Authorization") authorization: String
    ): Response<Map<String, Any>>

    /**
     * The body is serialized with the shared Gson instance that the Retrofit provider installs.
     */
    @POST("button/contact-details")
    suspend fun postContactDetails(
        @Header("kindly-chatbubble-token") token: String,
        @Body contactDetails: ContactDetailsAction
    ): Response<ContactDetailsResponse>

    /**
     * This returns the same response type as triggerDialog, so both results can be handled the
     * same way.
     */
    @POST("button/click")
    suspend fun postButtonClick(
        @Header("kindly-chatbubble-token") token: String,
        @Body chatMessage: ButtonAction
    ): Response<MessageActionResponse>

    /**
     * Retrofit leaves null query values out of the URL, so a call that sets only key sends just
     * tz. The zone id, such as "Europe/Oslo", is read at each call site, so a changed device zone
     * is picked up on the next connect. Booleans are written as "true" or "false".
     */
    @POST("connect")
    suspend fun connect(
        @Header("kindly-bot-key") key: String,
        @Query("tz") timezone: String? = TimeZone.getDefault().id,
        @Query("language_code") language: String? = null,
        @Query("trigger_dialogue_slug") triggerDialogueId: String? = null,
        @Query("include_greeting") includeGreeting: Boolean? = null,
        @Query("should_greet") greet: Boolean? = null,
        @Body connectModel: ConnectModel? = null
    ): Response<ConnectionResponse>

    /**
     * There is no body, so the token alone decides which chat's logs are deleted.
     */
    @DELETE("privacy/delete")
    suspend fun deleteChatLogs(
        @Header("kindly-chatbubble-token") token: String
    ): Response<DeleteChatLogsResponse>

    /**
     * This returns a bare ResponseBody rather than a Response, so a non-2xx status throws instead
     * of returning. The caller must close the stream.
     */
    @GET("privacy/export/{type}")
    suspend fun downloadConversation(
        @Header("kindly-chatbubble-token") token: String,
        @Path("type") dataType: String
    ): ResponseBody

    /**
     * One request can create several attachments, because the body wraps a list.
     */
    @POST("attachment/create")
    suspend fun postAttachmentCreate(
        @Header("kindly-chatbubble-token") token: String,
        @Body attachments: ListAttachments
    ): Response<ListAttachmentResponse>

    /**
     * The body is raw bytes in a RequestBody, so the Gson converter is not used. The explicit
     * content-type header sets the media type. The interceptors added in provideOkHttpClient still
     * run, even when url points to another host.
     */
    @PUT
    suspend fun uploadFile(
        @Url url: String,
        @Header("content-type") typeId: String,
        @Header("x-goog-upload-bot-id") botId: String,
        @Header("x-goog-upload-chat-id") chatId: String,
        @Body fileData: RequestBody
    ): Response<ResponseBody>

    /**
     * These four methods hit the same endpoint and differ only in body type. Gson serializes each
     * body by its declared class.
     */
    @POST("attachment/uploads-complete")
    suspend fun postUploadsComplete(
        @Header("kindly-chatbubble-token") token: String,
        @Body completeAttachment: CompleteAttachment
    ): Response<ResponseBody>

    /**
     * This is the form variant of the shared uploads-complete call.
     */
    @POST("attachment/uploads-complete")
    suspend fun postUploadsCompleteForm(
        @Header("kindly-chatbubble-token") token: String,
        @Body completeAttachment: FormAttachmentComplete
    ): Response<ResponseBody>

    /**
     * This is the button variant of the shared uploads-complete call.
     */
    @POST("attachment/uploads-complete")
    suspend fun postUploadsCompleteButton(
        @Header("kindly-chatbubble-token") token: String,
        @Body completeAttachment: ButtonAttachmentComplete
    ): Response<ResponseBody>

    /**
     * This is the input-field variant of the shared uploads-complete call.
     */
    @POST("attachment/uploads-complete")
    suspend fun postUploadsCompleteInputField(
        @Header("kindly-chatbubble-token") token: String,
        @Body completeAttachment: InputFieldAttachmentComplete
    ): Response<ResponseBody>

    /**
     * Like downloadConversation, this throws on a non-2xx status, and the returned body must be
     * closed.
     */
    @GET
    suspend fun downloadFile(
        @Url url: String,
        @Header("kindly-chatbubble-token") token: String
    ): ResponseBody

    /**
     * The full endpoint comes from url. A null format is left out of the query.
     */
    @GET
    suspend fun oEmbedRequest(
        @Url url: String,
        @Query("url") resource: String,
        @Query("format") format: String? = null
    ): Response<OEmbedData>

    /**
     * The dialogue to run is named in the request body, not in the path.
     */
    @POST("trigger")
    suspend fun triggerDialog(
        @Header("kindly-chatbubble-token") token: String,
        @Body triggerDialogueRequest: TriggerDialogueRequest
    ): Response<MessageActionResponse>

    /**
     * This is the only method that sends both the bot key and the chat token.
     */
    @POST("auth/notification_services")
    suspend fun saveFirebaseToken(
        @Header("kindly-bot-key") botKey: String,
        @Header("kindly-chatbubble-token") token: String,
        @Body notificationServices: NotificationServiceRequestModel
    ): Response<NotificationServiceResponseModel>

    @POST("handover_cancel")
    suspend fun endHandover(
        @Header("kindly-chatbubble-token") token: String
    ): Response<MessageResponse>

    /**
     * Any failure status is returned in the Response and does not throw.
     */
    @POST("form/submit")
    suspend fun submitForm(
        @Header("kindly-chatbubble-token") token: String,
        @Body request: SubmitFormRequest
    ): Response<SubmitFormResponse>

    /**
     * The body carries the subscription details, and the reply carries the authorization data
     * needed for the realtime channel.
     */
    @POST("auth/pusher")
    suspend fun pusherAuth(
        @Header("kindly-chatbubble-token") token: String,
        @Body request: PusherAuthRequestDTO
    ): Response<PusherAuthResponseDTO>

    /**
     * The timestamp is sent as the query string value exactly as given.
     */
    @GET("latest")
    suspend fun getLatestMessages(
        @Header("kindly-chatbubble-token") token: String,
        @Header("Content-Type") contentType: String = "application/json",
        @Query("timestamp") since: String
    ): Response<LatestMessageDTO>

    /**
     * contentType has a default and comes before request. A Kotlin caller that keeps the default
     * must therefore pass request by name, and the same holds for getLatestMessages and
     * switchLanguage.
     */
    @POST("feedback")
    suspend fun submitFeedback(
        @Header("kindly-chatbubble-token") token: String,
        @Header("Content-Type") contentType: String = "application/json",
        @Body request: SubmitFeedbackRequest
    ): Response<SubmitFeedbackResponse>

    /**
     * Response<Void> means only the status is used; any response body is discarded.
     */
    @POST("language_switch")
    suspend fun switchLanguage(
        @Header("kindly-chatbubble-token") token: String,
        @Header("Content-Type") contentType: String = "application/json",
        @Body request: LanguageSwitchRequest
    ): Response<Void>

    /**
     * session is internal, not private, so the default expression in postMessage can read it from
     * its call sites inside the module. Every Api call that uses that default shares this single
     * Session object.
     */
    companion object {
        // Resolved once, when the companion is first used. Session must be registered in the
        // isolated Koin context before then, or startup fails.
        internal val session: Session = MyIsolatedKoinContext.koinInstance().get<Session>()
    }
}
