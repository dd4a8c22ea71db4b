/*
 * Holds manual test routines for the SDK in the companion object: fetching settings through both a
 * Deferred and a Promise, blocking on a delayed Promise, driving a string through stage into
 * stageFlow, queueing a pending action, and showing a notification. The session and networkCalls
 * dependencies are shared by these routines and come from the isolated Koin scope. The public
 * play() only logs whether the application is debuggable.
 */
package no.ixvora.chatsdk.chat

import java.util.UUID
import kotlin.properties.Delegates
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import unnamed.ActionRegistry
import unnamed.DefaultHolder
import unnamed.PendingAction
import unnamed.runPendingAction

class Playground {
    companion object {
        private val tag = LoggerEnum(Playground::class.java.simpleName)

        /**
         * Both dependencies are resolved from the isolated Koin scope when the companion is first
         * initialized, so that scope must already provide Session and NetworkCalls before any
         * member is touched.
         */
        private val session: Session = MyIsolatedKoinContext.koinScope().get()
        private val networkCalls : NetworkCalls = MyIsolatedKoinContext.koinScope().get()

        var stageFlow : MutableStateFlow<String> = MutableStateFlow("Hello world")
        /**
         * Each assignment logs the new value and copies it into stageFlow, so collectors see every
         * change made through stage; writing stageFlow directly skips the log and leaves stage
         * behind.
         */
        var stage: String by Delegates.observable("Hello world") { _, _, new ->
            Logger.log(tag, "set value → $new")
            stageFlow.value = new
        }


        private fun testAPI() {
            val settingsDeferred = networkCalls.fetchSettingsDeferred("YOUR_BOT_ID")
            // A null cause means normal completion, and only then is getCompleted called; a
            // completed Result that is a failure logs nothing.
            settingsDeferred.invokeOnCompletion {
                if (it == null) {
                    val result = settingsDeferred.getCompleted()
                    if (result.isSuccess) {
                        val settings = result.getOrNull()
                        Logger.log(tag, "Settings: $settings")
                    }
                } else {
                    Logger.log(tag, "Error: $it")
                }
            }

            // The same settings are fetched again through the Promise API, with then, catch_ and
            // always chained on the returned promise.
            val settingsPromise = networkCalls.fetchSettings("YOUR_BOT_ID")
            settingsPromise.then {
                Logger.log(tag, "Settings promise: $it")
            }.catch_ {
                Logger.log(tag, "Settings promise error: $it")
            }.always {
                Logger.log(tag, "Settings promise always")
            }

        }

        private fun testPromise() {

            val res = promiseFunc()
            Logger.log(tag, "Promise created")
            try {
                // runBlocking blocks the calling thread until the promise is fulfilled about five
                // seconds later; if await throws, "awaited 2" is skipped and the catch logs the
                // error.
                runBlocking {
                    res.await()
                    Logger.log(tag, "Promise awaited 1")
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
            // The promise is returned unfulfilled and is fulfilled from a global coroutine after
            // 5000 ms.
            GlobalScope.async {
                delay(5000)
                promise.fulfill("Promise res")
            }
            return promise
        }

        private fun testFlow() {
            stage = "Hello jordan"
            // Stage becomes "Hello jordan 2" at about 2 s and "Hello jordan 3" at about 4 s.
            // Collection then starts, first receives the current value, and stays suspended
            // waiting for later changes.
            GlobalScope.async {
                delay(2000)
                stage = "Hello jordan 2"
                delay(2000)
                stage = "Hello jordan 3"
                stageFlow.collect {
                    Logger.log(tag, "testFlow stage → $it")
                }
            }

        }

        // Queues the action, runs it in the background and publishes it as the current one.
        private fun testAction() {
            val pendingAction = PendingAction(
                id = UUID.randomUUID(),
                action = KindlyActionsTest.UPLOAD_DEVICE_TOKEN.action,
                holder = DefaultHolder.instance
            )
            // Adding under a lock on the list itself serializes with any other code that locks the
            // same list.
            synchronized(ActionRegistry.actions) { ActionRegistry.actions.add(pendingAction) }

            GlobalScope.launch {
                runPendingAction(pendingAction)
            }

            // State is published right after launch without waiting for the action, so observers
            // may see it before or while it runs.
            ActionRegistry.state.value = pendingAction

        }

        private fun testNotification() {
            Utils.showNotification(
                session.application,
                "Test",
                "Test message",
                "Test"
            )
        }

        fun play() {
            Logger.log(tag, "App is in debug mode: ${Utils.isAppDebuggable(session.application)}")

        }

        enum class KindlyActionsTest {

            UPLOAD_DEVICE_TOKEN {
                // The lambda returns the deferred at once; it completes about 5 s later from a
                // separate global coroutine, so callers must await the deferred, not just the
                // lambda.
                override val action: suspend () -> CompletableDeferred<Unit> = {
                        val def = CompletableDeferred<Unit>()
                        GlobalScope.async {
                            Logger.log(tag, "Uploading device token")
                            delay(5000)
                            Logger.log(tag, "Uploading device token completed")
                            def.complete(Unit)
                            Logger.log(tag, "Upload device token completed")
                        }
                        def
                }
            };

            /**
             * Each constant supplies its own suspend factory for a deferred that signals when its
             * work is done.
             */
            abstract val action: suspend () -> CompletableDeferred<Unit>
        }

    }
}
