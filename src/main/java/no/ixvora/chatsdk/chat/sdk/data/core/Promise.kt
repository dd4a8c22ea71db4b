/*
 * Implements a callback-style promise that settles once, moving from pending to fulfilled,
 * rejected or cancelled under a single lock. Settling stores the result and drains queued handlers
 * onto a shared coroutine scope. Handlers added after the drain are launched directly and check
 * the state themselves. then, catch_ and always queue handlers, and trigger the drain themselves
 * if the promise has already settled. await bridges to coroutines: it resumes at once when the
 * promise is settled, and otherwise relies on then/catch_ handlers plus a polling loop that
 * notices cancellation.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LoggerEnum

/**
 * A Promise with pending, fulfilled, rejected and cancelled states whose callbacks run once on a shared scope
 */
class Promise<T> {
    private val tag = LoggerEnum("Playground")
    /**
     * Guards state, value, error and isClosed; every transition and every drain happens while
     * holding it.
     */
    private val lock = ReentrantLock()
    private var state = State.PENDING
    private var value: T? = null
    private var error: Throwable? = null
    private val callbacks = ConcurrentLinkedQueue<(Promise<T>) -> Unit>()
    /**
     * Set once the callback queue has been drained or the promise was cancelled; after that, new
     * handlers bypass the queue.
     */
    private var isClosed = false

    enum class State { PENDING, FULFILLED, REJECTED, CANCELLED }

    // Constructor variants
    constructor()

    /**
     * Runs block on the shared scope with _resolve and _reject as its settle functions, so the
     * constructor returns before block finishes; an exception thrown by block rejects the promise,
     * and is ignored if block already settled it.
     */
    constructor(
        block: suspend (
            resolve: (T) -> Unit,
            reject: (Throwable) -> Unit
        ) -> Unit
    ) {
        SHARED_SCOPE.launch {
            try {
                block(::_resolve, ::_reject)
            } catch (e: Throwable) {
                _reject(e)
            }
        }
    }

    // Internal state management
     fun _resolve(value: T) {
        lock.withLock {
            // Only the first settlement wins; a later resolve or reject, or one after cancel,
            // returns here without change.
            if (state != State.PENDING) return
            this.value = value
            this.error = null
            state = State.FULFILLED
            executeCallbacks()
        }
    }

    fun _reject(error: Throwable) {
        lock.withLock {
            if (state != State.PENDING) return
            this.value = null
            this.error = error
            state = State.REJECTED
            executeCallbacks()
        }
    }

    private fun executeCallbacks() {
        // With nothing queued this returns without setting isClosed, so handlers added after
        // settling still take the queue path and get drained via shouldClose.
        if (callbacks.isEmpty() || isClosed) return

        // The queue is snapshotted and then cleared so each queued handler is launched once.
        val callbacksCopy = callbacks.toList()
        callbacks.clear()
        isClosed = true

        // Execute callbacks and ensure closure
        callbacksCopy.forEach { callback ->
            SHARED_SCOPE.launch {
                callback(this@Promise)
            }
        }
    }



    /**
     * True when a settled promise still holds undrained handlers, for example a promise resolved
     * before any then call.
     */
    private fun shouldClose(): Boolean {
        return callbacks.isNotEmpty() && !isClosed &&
                (state == State.FULFILLED || state == State.REJECTED)
    }

    // State transitions for module-internal callers
    internal fun fulfill(value: T) = _resolve(value)

    internal fun reject(error: Throwable) = _reject(error)

    /**
     * Only a pending promise can be cancelled; queued handlers are dropped without running, and
     * later then/catch_/always handlers do nothing because none of them act on CANCELLED.
     */
    fun cancel() {
        lock.withLock {
            if (state == State.PENDING) {
                state = State.CANCELLED
                value = null
                error = null
                callbacks.clear()
                isClosed = true
            }
        }
    }

    fun isCancelled(): Boolean = lock.withLock { state == State.CANCELLED }

    // Callback handlers with proper state checking
    fun then(onFulfilled: (T) -> Unit): Promise<T> = apply {
        lock.withLock {
            // On the closed path the handler runs in its own coroutine and checks the state when
            // that coroutine starts.
            if (isClosed) {
                // If already closed, execute immediately if in correct state
                SHARED_SCOPE.launch {
                    if (state == State.FULFILLED) {
                        @Suppress("UNCHECKED_CAST")
                        onFulfilled(value as T)
                    }
                }
            } else {
                callbacks.add { promise ->
                    if (promise.state == State.FULFILLED) {
                        @Suppress("UNCHECKED_CAST")
                        onFulfilled(promise.value as T)
                    }
                }
                // Example: resolve(5) with an empty queue leaves isClosed false; a later then adds
                // its handler, shouldClose is true, and the drain launches it with 5 and closes
                // the queue.
                if (shouldClose()) executeCallbacks()
            }
        }
    }

    fun catch_(onRejected: (Throwable) -> Unit): Promise<T> = apply {
        lock.withLock {
            if (isClosed) {
                SHARED_SCOPE.launch {
                    if (state == State.REJECTED) {
                        error?.let(onRejected)
                    }
                }
            } else {
                callbacks.add { promise ->
                    if (promise.state == State.REJECTED) {
                        promise.error?.let(onRejected)
                    }
                }
                if (shouldClose()) executeCallbacks()
            }
        }
    }

    fun always(block: () -> Unit): Promise<T> = apply {
        lock.withLock {
            if (isClosed) {
                SHARED_SCOPE.launch {
                    if (state == State.FULFILLED || state == State.REJECTED) {
                        block()
                    }
                }
            } else {
                callbacks.add { promise ->
                    if (promise.state == State.FULFILLED || promise.state == State.REJECTED) {
                        // block runs in a further coroutine, launched from the callback's own
                        // coroutine.
                        SHARED_SCOPE.launch { block() }
                    }
                }
                if (shouldClose()) executeCallbacks()
            }
        }
    }

    suspend fun await(): T = suspendCoroutine { continuation ->
        var resumed = false

        // The flag lets only the first of the handler and polling paths resume the continuation;
        // later calls skip their block.
        fun safeResume(block: () -> Unit) {
            if (!resumed) {
                resumed = true
                block()
            }
        }

        // All three flags come from one reading of state under the lock, so at most one branch
        // below matches.
        val (isCancelled, isFulfilled, isRejected) = lock.withLock {
            Triple(
                state == State.CANCELLED,
                state == State.FULFILLED,
                state == State.REJECTED
            )
        }

        when {
            isCancelled -> safeResume {
                continuation.resumeWithException(PromiseException.Cancelled)
            }
            isFulfilled -> safeResume {
                @Suppress("UNCHECKED_CAST")
                continuation.resume(value as T)
            }
            isRejected -> error?.let { safeResume { continuation.resumeWithException(it) } }
            else -> {
                then { value -> safeResume { continuation.resume(value) } }
                    .catch_ { error -> safeResume { continuation.resumeWithException(error) } }

                // Poll until settled so a cancellation also resumes the caller
                SHARED_SCOPE.launch {
                    // Checks every 20 ms. Fulfilled or rejected only ends the loop, since the
                    // then/catch_ handlers resume for those. Cancelled resumes with
                    // PromiseException.Cancelled, because cancel drops those handlers.
                    while (true) {
                        val currentState = lock.withLock { state }
                        if (currentState != State.PENDING) {
                            if (currentState == State.CANCELLED) {
                                safeResume { continuation.resumeWithException(PromiseException.Cancelled) }
                            }
                            break
                        }
                        delay(20)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failing callback coroutine from cancelling the others; the work
         * runs on Dispatchers.Default.
         */
        private val SHARED_SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
