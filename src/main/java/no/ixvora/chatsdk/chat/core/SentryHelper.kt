/*
 * Sends crash reports, messages and breadcrumbs to Sentry entirely through reflection and dynamic
 * proxies, after checking at runtime that the Sentry classes can be loaded; when they cannot, the
 * public methods return without doing anything. initSentry finds SentryAndroid.init and passes it
 * a silent logger plus an options proxy that applies the SDK defaults and a beforeSend filter
 * keeping only events with SDK stack frames. Once init succeeds it writes the stored user,
 * environment and device data to the scope and replays breadcrumbs queued earlier. setUser and
 * setEnvironment save values in shared fields that reach the scope only while initialized, and
 * captureMessage, reportError and flushEvents ignore calls made before init.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context
import android.content.res.Resources
import android.os.Build
import io.sentry.ScopeCallback
import io.sentry.SentryOptions.BeforeBreadcrumbCallback
import io.sentry.SentryOptions.BeforeSendCallback
import java.lang.reflect.Proxy
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KoinServiceLocator

object SentryHelper {
    /**
     * Resolved once, when the object is first accessed, from the SDK's isolated Koin context;
     * isDebug drives the debug flag and the trace sample rate, and versionName fills the App
     * context.
     */
    private val config: CoreSDKConfig =
        KoinServiceLocator.koinFor(MyIsolatedKoinContext).get<CoreSDKConfig>()
    /**
     * Written as the "source" tag on the scope, on every message and error, and as a data entry on
     * every breadcrumb, replacing any "source" value the caller supplied.
     */
    var source: String = "KindlySDK"
    /**
     * Set only after SentryAndroid.init returns without throwing, and reset by stopSentry; it
     * decides whether breadcrumbs run at once or are queued, and whether captureMessage,
     * reportError, flushEvents, setUser(Any) and updateScope do anything.
     */
    private var isInitialized = false
    /**
     * Null until setEnvironment is called; during init a null value becomes "production" in the
     * options, while the scope's "environment" tag is written only when a value is set.
     */
    private var environment: String? = null
    /**
     * applySettings writes a Sentry User only when userId, username and email are all non-null,
     * and adds userData to that user when it is present.
     */
    var userId: String? = null
    var username: String? = null
    var email: String? = null
    var userData: Map<String, String>? = null
    // Queue for calls that arrive before init - flushed with correct scope after init
    private val actionQueue = mutableListOf<() -> Unit>()

    /**
     * Evaluated at most once per process; both the core class and the Android entry class must
     * load, and only ClassNotFoundException counts as Sentry being absent.
     */
    private val sentryAvailable: Boolean by lazy {
        try {
            Class.forName("io.sentry.Sentry")
            Class.forName("io.sentry.android.core.SentryAndroid")
            true
        } catch (e: ClassNotFoundException) {
            Logger.log("Sentry classes not found - crash reporting will be disabled")
            false
        }
    }

    fun isSentryAvailable(): Boolean = sentryAvailable

    /**
     * Sentry invokes callback with the raw options object after the SDK's own settings are in
     * place, so the caller can override any of them.
     */
    fun initSentry(
        context: Context,
        dsn: String,
        callback: ((Any?, Any?) -> Unit)? = null,
    ) {
        if (!isSentryAvailable()) {
            Logger.log("Crash reporting is enabled but Sentry is not available.")
            return
        }

        try {
            Logger.log("Initializing Sentry")
            val sentryAndroidClass = Class.forName("io.sentry.android.core.SentryAndroid")

            // Chooses the init(Context, ILogger, OptionsConfiguration) overload by its shape
            // rather than by exact types, matching the second and third parameter types by simple
            // class name; if no overload fits, init is skipped with a log line.
            val initMethod = sentryAndroidClass.methods
                .filter { it.name == "init" }
                .firstOrNull { method ->
                    method.parameterCount == 3 &&
                            method.parameterTypes[0] == Context::class.java &&
                            method.parameterTypes[1].simpleName == "ILogger" &&
                            method.parameterTypes[2].simpleName.contains("OptionsConfiguration")
                }

            if (initMethod != null) {
                val loggerClass = initMethod.parameterTypes[1]
                // The logger proxy ignores log calls and reports isEnabled as false, which keeps
                // Sentry's own logging silent; if the parameter type is not an interface, no proxy
                // can be built and null is passed in its place.
                val loggerParam = if (loggerClass.isInterface) {
                    Proxy.newProxyInstance(
                        loggerClass.classLoader,
                        arrayOf(loggerClass),
                    ) { proxy, method, args ->
                        when (method.name) {
                            "log" -> {
                                // No-op logger - prevents Sentry internal logging
                                null
                            }

                            "isEnabled" -> false
                            "toString" -> "NoOpLogger"
                            "equals" -> args?.getOrNull(0) === this
                            "hashCode" -> System.identityHashCode(this)
                            else -> null
                        }
                    }
                } else {
                    null
                }

                // Create a proxy for the options configuration
                val optionsConfigurationClass = initMethod.parameterTypes[2]
                // Sentry calls configure on this proxy with the options object as its first
                // argument; configureSentryOptions runs before the host callback, so the callback
                // sees the SDK defaults and can change them.
                val optionsParam = Proxy.newProxyInstance(
                    optionsConfigurationClass.classLoader,
                    arrayOf(optionsConfigurationClass),
                ) { proxy, method, args ->
                    when (method.name) {
                        "configure" -> {
                            if (args != null && args.isNotEmpty()) {
                                val options = args[0]!!
                                configureSentryOptions(options, dsn)
                                callback?.invoke(this, options)
                            }
                            null
                        }

                        "toString" -> "SentryOptionsHandler"
                        "equals" -> args?.getOrNull(0) === this
                        "hashCode" -> System.identityHashCode(this)
                        else -> null
                    }
                }

                // Static method, hence the null receiver.
                initMethod.invoke(null, context, loggerParam, optionsParam)
                Logger.log("Successfully initialized Sentry")
                // Set only after invoke returns, so an exception from init goes to the catch below
                // and leaves the helper uninitialized.
                isInitialized = true

                // Apply stored settings and queued actions once the scope is available.
                configureScope { scope ->
                    if (scope != null) {
                        // Stored settings are written first, then queued actions run in the order
                        // they were added; neither step runs if Sentry hands back a null scope.
                        applySettings(scope)
                        flushActionQueue(scope)
                    }
                }
            } else {
                Logger.log("Failed to find suitable init method in SentryAndroid")
            }
        } catch (e: Exception) {
            Logger.log("Failed to initialize Sentry: ${e.message}")
            e.printStackTrace()
        }
    }


    /**
     * Each setter is looked up on the runtime options class and wrapped in tryConfigureOption, so
     * a setter missing from the bundled Sentry version is logged and skipped, and the remaining
     * options are still set.
     */
    private fun configureSentryOptions(options: Any, dsn: String) {
        val optionsClass = options::class.java

        // Basic configuration
        tryConfigureOption("setDsn") {
            optionsClass.getMethod("setDsn", String::class.java).invoke(options, dsn)
        }

        tryConfigureOption("setDebug") {
            // Boolean::class.java is the primitive boolean type, which matches setters that
            // declare a primitive parameter.
            optionsClass.getMethod("setDebug", Boolean::class.java).invoke(options, config.isDebug)
        }

        tryConfigureOption("setEnvironment") {
            optionsClass.getMethod("setEnvironment", String::class.java)
                .invoke(options, environment ?: "production")
        }

        // Sampling
        tryConfigureOption("setTracesSampleRate") {
            // Tries the primitive double setter first and falls back to the boxed Double one; when
            // isDebug is true every trace is sampled (1.0), otherwise one in ten (0.1).
            val doubleType = java.lang.Double.TYPE
            try {
                optionsClass.getMethod("setTracesSampleRate", doubleType)
                    .invoke(options, if (config.isDebug) 1.0 else 0.1)
            } catch (e: NoSuchMethodException) {
                optionsClass.getMethod("setTracesSampleRate", Double::class.javaObjectType)
                    .invoke(options, if (config.isDebug) 1.0 else 0.1)
            }
        }

        // Session tracking
        tryConfigureOption("setEnableAutoSessionTracking") {
            optionsClass.getMethod("setEnableAutoSessionTracking", Boolean::class.java)
                .invoke(options, true)
        }

        // Attachments
        tryConfigureOption("setAttachScreenshot") {
            optionsClass.getMethod("setAttachScreenshot", Boolean::class.java)
                .invoke(options, true)
        }

        tryConfigureOption("setAttachViewHierarchy") {
            optionsClass.getMethod("setAttachViewHierarchy", Boolean::class.java)
                .invoke(options, true)
        }

        // PII
        tryConfigureOption("setSendDefaultPii") {
            // Lets Sentry attach the personal data it collects by default, such as user
            // identifiers, to events.
            optionsClass.getMethod("setSendDefaultPii", Boolean::class.java)
                .invoke(options, true)
        }

        // BeforeBreadcrumb callback
        setBeforeBreadcrumbCallback(options, optionsClass)

        // BeforeSend callback
        setBeforeSendCallback(options, optionsClass)
    }

    /**
     * Catches any Exception from the block and logs it under optionName, so one failing option
     * never stops the ones after it.
     */
    private fun tryConfigureOption(optionName: String, configure: () -> Unit) {
        try {
            configure()
        } catch (e: Exception) {
            Logger.log("Failed to configure $optionName: ${e.message}")
        }
    }

    private fun setBeforeBreadcrumbCallback(options: Any, optionsClass: Class<*>) {
        try {
            val callbackClass = BeforeBreadcrumbCallback::class.java

            // The proxy's execute(breadcrumb, hint) returns the breadcrumb unchanged; a call with
            // fewer than two arguments, and any other interface method, returns null.
            val callback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass),
            ) { proxy, method, args ->
                when (method.name) {
                    "execute" -> {
                        // Return the breadcrumb without filtering
                        if (args != null && args.size >= 2) {
                            args[0] // Return the breadcrumb (first parameter)
                        } else {
                            null
                        }
                    }

                    else -> null
                }
            }

            val setBeforeBreadcrumbMethod =
                optionsClass.getMethod("setBeforeBreadcrumb", callbackClass)
            setBeforeBreadcrumbMethod.invoke(options, callback)
        } catch (e: Exception) {
            Logger.log("Failed to set beforeBreadcrumb callback: ${e.message}")
        }
    }

    private fun setBeforeSendCallback(options: Any, optionsClass: Class<*>) {
        try {
            val callbackClass = BeforeSendCallback::class.java

            // Sentry discards an event when beforeSend returns null, so only events that
            // isSDKError links to SDK code are sent; events without SDK frames, and calls with
            // fewer than two arguments, are dropped.
            val callback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass),
            ) { proxy, method, args ->
                when (method.name) {
                    "execute" -> {
                        if (args != null && args.size >= 2) {
                            val event = args[0] // Extract event from the first parameter (not hint, which is second)

                            if (event != null && isSDKError(event)) {
                                event // Keep the event
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }

                    else -> null
                }
            }

            val setBeforeSendMethod = optionsClass.getMethod("setBeforeSend", callbackClass)
            setBeforeSendMethod.invoke(options, callback)
        } catch (e: Exception) {
            Logger.log("Failed to set beforeSend callback: ${e.message}")
        }
    }

    /**
     * Checks each exception's stacktrace first, then each thread's stacktrace, and returns true at
     * the first matching frame; any reflection failure counts as no match, so that event is
     * dropped by beforeSend.
     */
    private fun isSDKError(event: Any): Boolean {
        try {
            val eventClass = event::class.java
            // Matched as a substring, so "no.ixvora.chatsdk.chat.core.SentryHelper" in a frame's
            // module, filename or absPath counts as an SDK frame.
            val sdkPackage = "no.ixvora.chatsdk"

            // Check event.exceptions
            val getExceptionsMethod = eventClass.methods.find { it.name == "getExceptions" }
            // An event class without getExceptions skips this step, and the check moves on to the
            // threads.
            if (getExceptionsMethod != null) {
                val exceptions = getExceptionsMethod.invoke(event) as? List<*>
                if (exceptions != null && exceptions.isNotEmpty()) {
                    for (exception in exceptions) {
                        if (exception != null && hasSDKStackFrames(exception, sdkPackage)) {
                            return true
                        }
                    }
                }
            }

            // Check event.threads[] -> stacktrace
            val getThreadsMethod = eventClass.methods.find { it.name == "getThreads" }
            if (getThreadsMethod != null) {
                // Each thread's stacktrace object is passed directly to hasSDKStackFrames, which
                // reads its frames.
                val threads = getThreadsMethod.invoke(event) as? List<*>
                if (threads != null) {
                    for (thread in threads) {
                        if (thread != null) {
                            val getStacktraceMethod =
                                thread::class.java.methods.find { it.name == "getStacktrace" }
                            if (getStacktraceMethod != null) {
                                val stacktrace = getStacktraceMethod.invoke(thread)
                                if (stacktrace != null && hasSDKStackFrames(stacktrace, sdkPackage)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            // If we couldn't check or no SDK frames found, return false
            return false
        } catch (e: Exception) {
            // If anything goes wrong, return false
            Logger.log("Failed to check if SDK error: ${e.message}")
            return false
        }
    }

    /**
     * Accepts either an object exposing getStacktrace, which is unwrapped to its stacktrace, or an
     * object without that getter, which is itself treated as the stacktrace and read through
     * getFrames.
     */
    private fun hasSDKStackFrames(obj: Any, sdkPackageName: String): Boolean {
        try {
            val objClass = obj::class.java
            var stacktrace: Any? = obj

            // If obj is SentryException, get its stacktrace
            val getStacktraceMethod = objClass.methods.find { it.name == "getStacktrace" }
            if (getStacktraceMethod != null) {
                // If the getter exists but returns null, the null check below ends the search with
                // false.
                stacktrace = getStacktraceMethod.invoke(obj)
            }

            if (stacktrace == null) {
                return false
            }

            // Check stacktrace.frames
            val getFramesMethod =
                stacktrace::class.java.methods.find { it.name == "getFrames" }
            if (getFramesMethod != null) {
                val frames = getFramesMethod.invoke(stacktrace) as? List<*>
                if (frames != null) {
                    // Each frame is tested on module, then filename, then absPath; any one
                    // containing the package string ends the scan with true, and a frame where all
                    // three are null or lack the string moves the loop to the next frame.
                    for (frame in frames) {
                        if (frame != null) {
                            val frameClass = frame::class.java

                            // Check frame.module
                            val getModuleMethod =
                                frameClass.methods.find { it.name == "getModule" }
                            if (getModuleMethod != null) {
                                val module = getModuleMethod.invoke(frame) as? String
                                if (module != null && module.contains(sdkPackageName)) {
                                    return true
                                }
                            }

                            // Check frame.filename
                            val getFilenameMethod =
                                frameClass.methods.find { it.name == "getFilename" }
                            if (getFilenameMethod != null) {
                                val filename = getFilenameMethod.invoke(frame) as? String
                                if (filename != null && filename.contains(sdkPackageName)) {
                                    return true
                                }
                            }

                            // Check frame.absPath
                            val getAbsPathMethod =
                                frameClass.methods.find { it.name == "getAbsPath" }
                            if (getAbsPathMethod != null) {
                                val absPath = getAbsPathMethod.invoke(frame) as? String
                                if (absPath != null && absPath.contains(sdkPackageName)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            return false
        } catch (e: Exception) {
            // If we can't check, return false
            Logger.log("Failed to check stack frames: ${e.message}")
            return false
        }
    }

    /**
     * Before init this returns at once, and the stored values wait in the fields until initSentry
     * writes them to the scope.
     */
    private fun updateScope() {
        if (!isInitialized) return
        configureScope { scope ->
            scope?.let { applySettings(it) }
        }
    }

    /** Applies all current settings (user, source tag) to the given scope object. */
    private fun applySettings(scope: Any) {
        // Steps run in a fixed order: device and app contexts, environment tag, user, then source
        // tag. setDeviceAndAppContext handles its own errors, but if the environment setTag
        // throws, the user and source tag are skipped.
        try {
            setDeviceAndAppContext(scope)
            // Apply environment tag directly to the scope
            environment?.let { env ->
                scope.javaClass.getMethod("setTag", String::class.java, String::class.java)
                    .invoke(scope, "environment", env)
            }

            // If any one of the three values is null, no user is written and whatever user the
            // scope already holds is kept.
            if (userId != null && username != null && email != null) {
                try {
                    val sentryUserClass = Class.forName("io.sentry.protocol.User")
                    // newInstance calls the public no-argument constructor.
                    val user = sentryUserClass.newInstance()

                    sentryUserClass.getMethod("setId", String::class.java).invoke(user, userId)
                    sentryUserClass.getMethod("setUsername", String::class.java)
                        .invoke(user, username)
                    sentryUserClass.getMethod("setEmail", String::class.java).invoke(user, email)
                    if (userData != null) {
                        sentryUserClass.getMethod("setData", Map::class.java).invoke(user, userData)
                    }

                    scope.javaClass.getMethod("setUser", sentryUserClass)
                        .invoke(scope, user)
                } catch (e: Exception) {
                    Logger.log("Failed to set user in scope: ${e.message}")
                }
            }

            // Set source tag
            scope.javaClass.getMethod("setTag", String::class.java, String::class.java)
                .invoke(scope, "source", source)
        } catch (e: Exception) {
            Logger.log("Failed to apply settings: ${e.message}")
        }
    }

    private fun setDeviceAndAppContext(scope: Any) {
        try {
            // Resources.getSystem returns system-wide metrics that do not depend on the host app's
            // configuration; for example, a width of 1080 and a height of 2400 become "1080 x
            // 2400".
            val displayMetrics = Resources.getSystem().displayMetrics
            val deviceContext: Map<String, Any?> = mapOf(
                "system_version" to Build.VERSION.SDK_INT.toString(),
                "release" to Build.VERSION.RELEASE,
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
                "manufacturer" to Build.MANUFACTURER,
                "product" to Build.PRODUCT,
                "device" to Build.DEVICE,
                "screen_size" to "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}",
                "screen_density" to displayMetrics.density.toString(),
                "screen_dpi" to displayMetrics.densityDpi.toString(),
                "supported_abis" to Build.SUPPORTED_ABIS.joinToString(", ")
            )

            val appContext: Map<String, Any> = mapOf(
                "sdkVersion" to config.versionName,
                "hostAppVersion" to getHostAppVersion()
            )

            // One setContexts(String, Object) method is looked up and used twice, storing the maps
            // under the keys "Device" and "App".
            val setContextsMethod = scope.javaClass.getMethod(
                "setContexts",
                String::class.java,
                Any::class.java
            )
            setContextsMethod.invoke(scope, "Device", deviceContext)
            setContextsMethod.invoke(scope, "App", appContext)
        } catch (e: Exception) {
            Logger.log("Failed to set device/app context: ${e.message}")
        }
    }

    /**
     * Builds "versionName (versionCode)", for example "2.4.0 (57)", and returns "unknown" when no
     * application context is held or the package lookup throws.
     */
    private fun getHostAppVersion(): String {
        return try {
            val context = ContextHolder.appContext ?: return "unknown"
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from Android P (API 28) on; earlier releases use the
            // deprecated int versionCode, widened to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            "${pInfo.versionName} ($versionCode)"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /** Executes all queued actions against the real Sentry scope, then clears the queue. */
    private fun flushActionQueue(scope: Any) {
        // An action that throws is logged and does not stop the ones after it; the queue is
        // emptied afterwards, so each queued action runs only once.
        for (action in actionQueue) {
            try {
                action()
            } catch (e: Exception) {
                Logger.log("Failed to flush queued Sentry action: ${e.message}")
            }
        }
        actionQueue.clear()
    }

    /** Resolves a Sentry SentryLevel enum value by name (e.g. "WARNING", "ERROR"). */
    private fun resolveSentryLevel(levelName: String): Any? {
        return try {
            val levelClass = Class.forName("io.sentry.SentryLevel")
            // Enum constants are public static fields, so getField with a null receiver reads the
            // constant; an unknown name throws, and the resulting null lets callers fall back to
            // their default level.
            levelClass.getField(levelName).get(null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Clears breadcrumbs, the user and the scope, then marks the helper uninitialized; the stored
     * user and environment fields stay set, and later breadcrumbs are queued again until
     * initSentry runs once more.
     */
    fun stopSentry() {
        if (!isSentryAvailable()) return

        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            sentryClass.getMethod("clearBreadcrumbs").invoke(null)

            val userClass = Class.forName("io.sentry.protocol.User")
            // Passing null as the user removes the current user from Sentry.
            sentryClass.getMethod("setUser", userClass).invoke(null, null)

            configureScope { scope ->
                scope?.javaClass?.getMethod("clear")?.invoke(scope)
            }

            isInitialized = false
        } catch (e: Exception) {
            Logger.log("Failed to stop Sentry: ${e.message}")
        }
    }

    fun setUser(
        id: String? = null,
        username: String? = null,
        email: String? = null,
        data: Map<String, String>? = null,
    ) {
        // Every argument replaces the stored value, so leaving one out stores null and stops
        // applySettings from writing a user.
        this.userId = id
        this.username = username
        this.email = email
        // Make a copy of userData if provided, otherwise null
        this.userData = data?.toMutableMap()
        updateScope()
    }


    /**
     * Passes the object straight to Sentry.setUser without touching the stored fields, so a later
     * applySettings with all three stored fields set replaces it; an object that is not an
     * io.sentry.protocol.User makes invoke throw, and the error is logged.
     */
    fun setUser(user: Any) {
        if (!isSentryAvailable()) return
        if (!isInitialized) return

        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            val userClass = Class.forName("io.sentry.protocol.User")
            sentryClass.getMethod("setUser", userClass).invoke(null, user)
        } catch (e: Exception) {
            Logger.log("Failed to set user: ${e.message}")
        }
    }


    fun clearUser() {
        if (!isSentryAvailable()) return

        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            val userClass = Class.forName("io.sentry.protocol.User")
            sentryClass.getMethod("setUser", userClass).invoke(null, null)
            // The stored fields are cleared only after the Sentry call succeeds; this method has
            // no isInitialized check, so it also works before init.
            userId = null
            username = null
            email = null
            userData = null
        } catch (e: Exception) {
            Logger.log("Failed to clear user: ${e.message}")
        }
    }

    /**
     * After init, updateScope changes only the scope's "environment" tag; the environment in the
     * options was set once during initSentry and keeps that value.
     */
    fun setEnvironment(environment: String) {
        this.environment = environment
        updateScope()
    }

    /**
     * Wraps callback in a ScopeCallback proxy that passes it the raw scope object; unlike
     * updateScope it does not check isInitialized, and it does nothing when Sentry is missing or
     * the call fails.
     */
    fun configureScope(callback: (Any?) -> Unit) {
        if (!isSentryAvailable()) return

        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            val scopeCallbackClass = ScopeCallback::class.java

            val proxy = Proxy.newProxyInstance(
                scopeCallbackClass.classLoader,
                arrayOf(scopeCallbackClass),
            ) { proxy, method, args ->
                if (method.name == "run" && args != null && args.isNotEmpty()) {
                    val scope = args[0]
                    callback(scope)
                }
                null
            }

            sentryClass.getMethod("configureScope", scopeCallbackClass).invoke(null, proxy)
        } catch (e: Exception) {
            Logger.log("Failed to configure scope: ${e.message}")
        }
    }

    /**
     * Tags are set one at a time; if one setTag call throws, the tags after it are skipped and the
     * error is logged.
     */
    fun addScopeTags(tags: Map<String, String>) {
        if (!isSentryAvailable()) return
        configureScope { scope ->
            if (scope != null) {
                try {
                    val scopeClass = scope::class.java
                    tags.forEach { tag ->
                        scopeClass.getMethod("setTag", String::class.java, String::class.java)
                            .invoke(scope, tag.key, tag.value)
                    }
                } catch (e: Exception) {
                    Logger.log("Failed to add scope tags: ${e.message}")
                }
            }
        }
    }

    /**
     * Builds the breadcrumb inside a closure so that it can run at once or wait in actionQueue
     * until initSentry flushes it; breadcrumbs added before init are kept, not dropped.
     */
    fun addBreadcrumb(
        category: String? = null,
        message: String? = null,
        level: Any? = null,
        data: Map<String, Any>? = null,
    ) {
        if (!isSentryAvailable()) return

        val action: () -> Unit = {
            try {
                val breadcrumbClass = Class.forName("io.sentry.Breadcrumb")
                val breadcrumb = breadcrumbClass.newInstance()

                breadcrumbClass.getMethod("setCategory", String::class.java)
                    .invoke(breadcrumb, category ?: "breadcrumb")
                breadcrumbClass.getMethod("setMessage", String::class.java)
                    .invoke(breadcrumb, message ?: "")

                val sentryLevelClass = Class.forName("io.sentry.SentryLevel")
                // Only a String level is looked up, after uppercasing, so "warning" becomes
                // WARNING; any other type, or an unknown name, falls back to INFO.
                val resolvedLevel = if (level is String) {
                    resolveSentryLevel(level.uppercase())
                } else {
                    null
                } ?: sentryLevelClass.getField("INFO").get(null)
                breadcrumbClass.getMethod("setLevel", sentryLevelClass)
                    .invoke(breadcrumb, resolvedLevel)

                // Writing "source" after the caller's data means a "source" key passed by the
                // caller is overwritten.
                val breadcrumbData = breadcrumbClass.getMethod("getData")
                    .invoke(breadcrumb) as MutableMap<String, Any>
                if (data != null) {
                    breadcrumbData.putAll(data)
                }
                breadcrumbData["source"] = source

                val sentryClass = Class.forName("io.sentry.Sentry")
                sentryClass.getMethod("addBreadcrumb", breadcrumbClass).invoke(null, breadcrumb)
            } catch (e: Exception) {
                Logger.log("Failed to add breadcrumb: ${e.message}")
            }
        }

        // The check happens at call time; a breadcrumb queued before init runs later inside
        // flushActionQueue.
        if (isInitialized) {
            action()
        } else {
            actionQueue.add(action)
        }
    }

    /**
     * Unlike addBreadcrumb, a message sent before init is dropped rather than queued; the level
     * defaults to WARNING.
     */
    fun captureMessage(
        message: String,
        level: Any? = null,
        tags: Map<String, String>? = null,
        extras: Map<String, String>? = null,
        callback: Any? = null,
    ) {
        if (!isSentryAvailable()) return
        if (!isInitialized) return

        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            val scopeCallbackClass = ScopeCallback::class.java

            // Copies the caller's map so it is left unchanged, then lets the SDK's "source" tag
            // replace any caller value under that key.
            val allTags = (tags ?: emptyMap()).toMutableMap()
            allTags["source"] = source

            // Sentry applies this callback only to the scope of this one capture, so the level,
            // tags and extras set here do not carry over to later events.
            val proxy = Proxy.newProxyInstance(
                scopeCallbackClass.classLoader,
                arrayOf(scopeCallbackClass),
            ) { proxy, method, args ->
                if (method.name == "run" && args != null && args.isNotEmpty()) {
                    try {
                        val scope = args[0]
                        val scopeClass = scope::class.java
                        val sentryLevelClass = Class.forName("io.sentry.SentryLevel")

                        // For example, "error" resolves to ERROR, while null, a non-String value
                        // or an unknown name gives WARNING.
                        val resolvedLevel = if (level is String) {
                            resolveSentryLevel(level.uppercase())
                        } else {
                            null
                        } ?: sentryLevelClass.getField("WARNING").get(null)
                        scopeClass.getMethod("setLevel", sentryLevelClass).invoke(scope, resolvedLevel)

                        // Set tags
                        allTags.forEach { tag ->
                            scopeClass.getMethod("setTag", String::class.java, String::class.java)
                                .invoke(scope, tag.key, tag.value)
                        }

                        // Set extras
                        extras?.forEach { extra ->
                            scopeClass.getMethod("setExtra", String::class.java, String::class.java)
                                .invoke(scope, extra.key, extra.value)
                        }
                    } catch (e: Exception) {
                        Logger.log("Failed to configure scope for captureMessage: ${e.message}")
                    }
                }
                null
            }

            // Call captureMessage(message, callback)
            sentryClass.getMethod("captureMessage", String::class.java, scopeCallbackClass)
                .invoke(null, message, proxy)
        } catch (e: Exception) {
            Logger.log("Failed to capture message: ${e.message}")
        }
    }


    /**
     * Follows the same path as captureMessage but sends the Throwable through captureException,
     * with the level defaulting to ERROR.
     */
    fun reportError(
        throwable: Throwable,
        level: Any? = null,
        tags: Map<String, String>? = null,
        extras: Map<String, String>? = null,
        callback: Any? = null,
    ) {
        if (!isSentryAvailable()) return
        if (!isInitialized) return

        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            val scopeCallbackClass = ScopeCallback::class.java

            val allTags = (tags ?: emptyMap()).toMutableMap()
            allTags["source"] = source

            val proxy = Proxy.newProxyInstance(
                scopeCallbackClass.classLoader,
                arrayOf(scopeCallbackClass),
            ) { proxy, method, args ->
                if (method.name == "run" && args != null && args.isNotEmpty()) {
                    try {
                        val scope = args[0]
                        val scopeClass = scope::class.java
                        val sentryLevelClass = Class.forName("io.sentry.SentryLevel")

                        // For example, "fatal" resolves to FATAL, while null or an unrecognized
                        // name gives ERROR.
                        val resolvedLevel = if (level is String) {
                            resolveSentryLevel(level.uppercase())
                        } else {
                            null
                        } ?: sentryLevelClass.getField("ERROR").get(null)
                        scopeClass.getMethod("setLevel", sentryLevelClass).invoke(scope, resolvedLevel)

                        // Set tags
                        allTags.forEach { tag ->
                            scopeClass.getMethod("setTag", String::class.java, String::class.java)
                                .invoke(scope, tag.key, tag.value)
                        }

                        // Set extras
                        extras?.forEach { extra ->
                            scopeClass.getMethod("setExtra", String::class.java, String::class.java)
                                .invoke(scope, extra.key, extra.value)
                        }
                    } catch (e: Exception) {
                        Logger.log("Failed to configure scope for reportError: ${e.message}")
                    }
                }
                null
            }

            // Call captureException(throwable, callback)
            sentryClass.getMethod("captureException", Throwable::class.java, scopeCallbackClass)
                .invoke(null, throwable, proxy)
        } catch (e: Exception) {
            Logger.log("Failed to report error: ${e.message}")
        }
    }


    /**
     * A null timeout becomes 0L; Sentry.flush takes a primitive long timeout in milliseconds and
     * waits up to that long for pending events to be sent.
     */
    fun flushEvents(timeout: Long? = null) {
        if (!isSentryAvailable()) return
        if (!isInitialized) return
        try {
            val sentryClass = Class.forName("io.sentry.Sentry")
            val flushMethod = sentryClass.getMethod("flush", java.lang.Long.TYPE)
            flushMethod.invoke(null, timeout ?: 0L)
        } catch (e: Exception) {
            Logger.log("Failed to flush events: ${e.message}")
        }
    }
}
