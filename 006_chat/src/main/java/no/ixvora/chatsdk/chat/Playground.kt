package no.ixvora.chatsdk.chat

import kotlin.properties.Delegates
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.notification.NotificationIds
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.ActionHelper
import no.ixvora.chatsdk.chat.sdk.data.core.ActionPerformEnum
import no.ixvora.chatsdk.chat.sdk.data.core.ActionProtocol
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session

/**
 * Holds only a companion object, so every member is reached as Playground.x without creating an
 * instance.
 */
class Playground {

    companion object {
        /**
         * Shared tag for every log line written from this object.
         */
        private val tag = LoggerEnum("Playground")

        /**
         * Temporary "stage" state. Treat this as a scratchpad for testing UI state
         * such as welcome messages, unknown variants, DB triggers, etc.
         *
         * Setting a new [stage] value will automatically emit to [stageFlow],
         * so you don’t need to manually trigger anything.
         */
        var stage: String by Delegates.observable("Hello world") { _, _, newValue ->
            Logger.log(tag, "set value → $newValue")

            // The observer runs only on assignment, after the companion has finished initialising,
            // so stageFlow already exists here even though it is declared below. Both start at
            // "Hello world", so they stay equal. Assigning the value the flow already holds emits
            // nothing, because StateFlow skips equal values.
            stageFlow.value = newValue
        }

        // Retrieves the current session from the dependency injection (SDKDependencies)
        private val session: Session
            get() = SDKDependencies.session

        // Retrieves the current network interface used in api call functions
        private val networkCalls: NetworkCalls
            get() = SDKDependencies.networkCalls

        /**
         * Emits every new [stage] value.
         */
        var stageFlow: MutableStateFlow<String> = MutableStateFlow("Hello world")

        /**
         * Shows how to use our network calls, both as a deferred and as a promise.
         */
        private fun testAPI() {
            // create the async function
            val deferred = networkCalls.fetchSettingsDeferred(
                configGuid = "YOUR_BOT_CONFIG_GUID",
                channel = "general"
            )

            // Listen for completion of the deferred call.
            deferred.invokeOnCompletion { throwable ->
                if (throwable == null) {
                    // Success or failure, depending on the Result
                    val result = deferred.getCompleted()
                    // A failed Result is silently dropped. Only a successful one is logged, and
                    // getCompleted cannot throw here because a null throwable means the deferred
                    // finished normally.
                    if (result.isSuccess) {
                        // Never null in practice, because isSuccess was checked just above.
                        val settings = result.getOrNull()
                        Logger.log(tag, "Settings: $settings")
                    }
                } else {
                    // The coroutine itself was canceled or threw an uncaught exception
                    Logger.log(tag, "Error: $throwable")
                }
            }

            // or using promises...
            networkCalls.fetchSettings(
                configGuid = "YOUR_BOT_CONFIG_GUID",
                channel = "general"
            ).then { settings ->
                // Handle successful response
                Logger.log(tag, "Settings promise: $settings")
            }.catch_ { error ->
                // Handle error
                Logger.log(tag, "Settings promise error: $error")
            }.always{
                // run on finish
                Logger.log(tag, "Settings promise always")
            }
        }

        /**
         * Demonstrates suspendable Promise usage.
         *
         * Promises in this SDK support:
         * - `.then`     → handle successful results
         * - `.catch_`   → handle failures
         * - `.always`   → run a block regardless of outcome (like `finally`)
         * - `awaitPromise` (suspend call) so Promises can play well in coroutines
         */
        private fun testPromise() {
            // get the promise from a function
            // (see function promiseFunc below for the definition)
            val myPromise = promiseFunc()
            // Log order shows the blocking: this line, then "Promise awaited 2" only once the
            // promise settles, then the two "then" lines.
            Logger.log(tag, "Promise created")
            try {
                 // Blocks the calling thread until awaitPromise returns. The promise is completed
                 // from a GlobalScope coroutine on Dispatchers.Default, not on this thread.
                 runBlocking {
                    // you cannot continue further,
                    // until the promise is complete.
                    // So avoid using this call or functions that call it...
                    // Except if you ensure it does not modify UI !!!
                    awaitPromise(myPromise)
                }
                // Reached only when awaitPromise returns normally.
                Logger.log(tag, "Promise awaited 2")
            } catch (t: Throwable) {
                // A failure from awaitPromise is logged here instead of propagating, so the lines
                // below run either way.
                Logger.log(tag, "Promise error: $t")
            }

            // Runs after the try block on both the success and the failure path.
            Logger.log(tag, "Promise then 1")
            Logger.log(tag, "Promise then 2")
        }

        /**
         * Creates a Promise that’s resolved asynchronously.
         * Example: simulate network call or background work.
         */
        private fun promiseFunc(): Promise<String> {
            // Returned before resolution, so callers must not assume it is already settled.
            val myPromise = Promise<String>()
            // The Deferred from async is discarded, which leaves the promise as the only handle.
            // The coroutine is bound to no lifecycle, and no caller can cancel it.
            GlobalScope.async {
                resolvePromise(myPromise)
            }
            return myPromise
        }

        /**
         * Shows how to use Kotlin Flows with coroutines.
         *
         * - [MutableStateFlow] from [stage] allows emitting changes reactively.
         * - [runStageFlow] (suspend function) observes and processes those changes.
         *
         * This pattern is used to react to state changes in a streaming, asynchronous way.
         */
        private fun testFlow() {
            // auto-emits to the flow
            stage = "Hello sam"
            // Runs detached from the caller. stage has already been set, so the flow holds "Hello
            // sam" before runStageFlow starts.
            GlobalScope.async{
                runStageFlow()
            }
        }

        /**
         * Shows how to use our enums and queue actions...
         */
        private fun testAction() {
            // Enqueue action to run now.
            ActionHelper.enqueueAction(
                KindlyActionsTest.UPLOAD_DEVICE_TOKEN.action,
                "upload_token",
                ActionPerformEnum.Now
            )
        }

        /**
         * session and networkCalls are re-read from SDKDependencies on every access, so these
         * helpers use whatever is registered at call time.
         */
        private fun testNotification() {
            // Show a test notification
            Utils.showNotification(
                appContext = session.application,
                title = "Test",
                message = "Test message",
                messageChat = null,
                notificationId = NotificationIds.shared.next()
            )
        }

        /**
         * Uses top functions and shows how to play around
         */
        fun play() {
            // Example: check if app is running in debug mode
            val debuggable = Utils.isAppDebuggable(session.application)
            // Requires SDKDependencies.session to be set before play is called, since
            // session.application is read just above.
            Logger.log(tag, "App is in debug mode: $debuggable")
        }

        /**
         * Example enum of actions that can be enqueued through [ActionHelper].
         *
         * Each entry provides its suspend [action], which is created once per entry.
         */
        enum class KindlyActionsTest : ActionProtocol {
            /**
             * The lambda is stored once per entry, but uploadDeviceToken runs anew each time the
             * action is invoked.
             */
            UPLOAD_DEVICE_TOKEN {
                override val action: suspend () -> CompletableDeferred<Unit> = { uploadDeviceToken() }
            },
        }
    }
}
