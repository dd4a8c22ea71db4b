/*
 * Groups routines for trying SDK pieces by hand in one companion object: a settings fetch,
 * promises, flows, queued actions and notifications. Session and network calls are getters that
 * read SDKDependencies on each access, so they see whatever instance it holds at that moment.
 * Assigning stage logs the new value and copies it into stageFlow for observers. Of the routines,
 * only play is public.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.ActionHelper
import no.ixvora.chatsdk.chat.sdk.data.core.ActionPerformEnum
import no.ixvora.chatsdk.chat.sdk.data.core.ActionProtocol
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import kotlin.properties.Delegates

/**
 * Scratchpad for manually trying out SDK features.
 *
 * Call it from the host app:
 * ```
 * Playground.Companion.play()
 * ```
 */
class Playground {
    companion object {
        private val tag = LoggerEnum("Playground")
        /**
         * A getter rather than a stored value, so SDKDependencies is not read when the companion
         * loads.
         */
        private val session: Session get() = SDKDependencies.session
        private val networkCalls: NetworkCalls get() = SDKDependencies.networkCalls

        // region Stage
        var stageFlow: MutableStateFlow<String> = MutableStateFlow("Hello world")
        /**
         * Starts with the same text as stageFlow. Each assignment writes to the stageFlow instance
         * current at that moment, so collectors of a replaced instance stop seeing updates.
         */
        var stage: String by Delegates.observable("Hello world") { _, oldValue, newValue ->
            Logger.log(tag, "set value → $newValue")
            stageFlow.value = newValue
        }
        // endregion

        // region Main
        fun play() {
            /// enter your code here

            val appDebuggable = Utils.isAppDebuggable(session.application)
            Logger.log(tag, "App is in debug mode: $appDebuggable")
        }
        // endregion

        // region Test API
        private fun testAPI() {
            val deferred = networkCalls.fetchSettingsDeferred("YOUR_BOT_KEY")
            // invokeOnCompletion runs on success, failure or cancellation; a null throwable means
            // normal completion, so getCompleted will not throw here.
            deferred.invokeOnCompletion { throwable: Throwable? ->
                if (throwable == null) {
                    val result = deferred.getCompleted()
                    // A failed Result is dropped without a log; only success is logged.
                    if (result.isSuccess) {
                        val response = result.getOrNull()
                        Logger.log(tag, "Settings: $response")
                    }
                } else {
                    Logger.log(tag, "Error: $throwable")
                }
            }

            // Same fetch through the Promise-returning call, with then, catch and always handlers
            // chained.
            networkCalls.fetchSettings("YOUR_BOT_KEY")
                .then { response ->
                    Logger.log(tag, "Settings promise: $response")
                }
                .catch { e ->
                    Logger.log(tag, "Settings promise error: $e")
                }.always {
                    Logger.log(tag, "Settings promise always")
                }

        }
        // endregion

        // region Test Promise

        private fun testPromise() {
            val promise = promiseFunc()
            Logger.log(tag, "Promise created")
            try {
                // runBlocking blocks the calling thread until awaitPromise returns, so "awaited 2"
                // is logged only after a completed await; an exception skips to the catch.
                runBlocking {
                    awaitPromise(promise)
                }
                Logger.log(tag, "Promise awaited 2")
            } catch (e: Throwable) {
                Logger.log(tag, "Promise error: $e")
            }
            Logger.log(tag, "Promise then 1")
            Logger.log(tag, "Promise then 2")
        }

        private fun promiseFunc(): Promise<String> {
            val promise = Promise<String>()
            // GlobalScope.async runs resolvePromise detached from the caller, so the promise can
            // be returned before it resolves.
            GlobalScope.async {
                resolvePromise(promise)
            }
            return promise
        }

        // endregion

        // region Test Flow
        private fun testFlow() {
            // Setting stage logs and updates stageFlow synchronously, before the coroutine starts.
            stage = "Hello tester"
            GlobalScope.async {
                updateStageFlow()
            }
        }
        // endregion

        // region Test Action
        private fun testAction() {
            // Queues the enum's action with the string "upload_token" and ActionPerformEnum.Now.
            ActionHelper.enqueueAction<KindlyActionsTest>(
                KindlyActionsTest.UPLOAD_DEVICE_TOKEN.action,
                "upload_token",
                ActionPerformEnum.Now
            )
        }

        /**
         * Each constant supplies its action as a suspend lambda that returns
         * CompletableDeferred<Unit>, as ActionProtocol requires.
         */
        enum class KindlyActionsTest : ActionProtocol {
            UPLOAD_DEVICE_TOKEN {
                override val action: suspend () -> CompletableDeferred<Unit> = {
                    uploadDeviceTokenAction()
                }
            }
        }
        // endregion

        // region Notifications
        private fun testNotification() {
            no.ixvora.chatsdk.chat.core.Utils.showNotification(session.application, "Test", "Test message", "Test")
        }
        // endregion

    }
}
