/*
 * Keeps the SDK's chat, authentication, encryption and device state in one private
 * SharedPreferences file. Each value is a property whose reads and writes go through a preference
 * delegate keyed by the constants below. Callers assign and read properties directly. The two
 * methods add checks on top: one reports missing encryption material, the other creates a device
 * id on first use and keeps it.
 */
package no.ixvora.chatsdk.chat.sdk.data.store

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.common.delegate.BoolPreference
import no.ixvora.chatsdk.chat.sdk.common.delegate.LongPreference
import no.ixvora.chatsdk.chat.sdk.common.delegate.StringPreference

/**
 * Every instance opens the same named file, so separate instances share stored values.
 */
class LocalDataStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("no.ixvora.sdk", Context.MODE_PRIVATE)

    var kindlyToken by StringPreference(preferences, ID_TOKEN)
    var agentPic by StringPreference(preferences, AGENT_PIC)

    // authentication
    var jwtToken by StringPreference(preferences, AUTH_ID)
    var userAuthState by StringPreference(preferences, USER_AUTH_STATE)
    var accessToken by StringPreference(preferences, ACCESS_TOKEN)
    var authIssuer by StringPreference(preferences, AUTH_ISSUER)
    var authHostExpiresAt by LongPreference(preferences, AUTH_HOST_EXPIRES_AT)
    var authServerExpiresAt by LongPreference(preferences, AUTH_SERVER_EXPIRES_AT)
    var isInHandoverSession by BoolPreference(preferences, IS_IN_HANDOVER_SESSION, false)

    // chat session
    var chatId by StringPreference(preferences, CHAT_ID)
    var typingDelay by LongPreference(preferences, TYPING_DELAY)
    var firebaseToken by StringPreference(preferences, FIREBASE_TOKEN)

    // encryption
    var encryptionKey by StringPreference(preferences, ENCRYPTION_KEY)
    var encryptionIV by StringPreference(preferences, ENCRYPTION_IV)
    
    // device id
    var deviceId by StringPreference(preferences, DEVICE_ID)

    /**
     * Only reports: when either value is empty it sends one Sentry message but neither throws nor
     * fills the keys in, so callers must still cope with missing values.
     */
    fun verifyEncryptionKeys() {
        if (encryptionKey.isEmpty() || encryptionIV.isEmpty()) {
            SentryHelper.captureMessage(
                "Encryption keys are missing in LocalDataStore",
                null,
                mapOf("action" to "verify_encryption_keys")
            )
        }
    }

    /**
     * The first call with no stored id writes a random UUID and sends one "created" metric; later
     * calls, even after restarts, return the stored string without an event.
     */
    fun getOrCreatePersistentDeviceId(): String {
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
            // Track device ID creation
            MetricsService.sendEvent(
                MetricKeys.DATABASE_OPERATION,
                attributes = mapOf(
                    "operation" to "write",
                    "key" to "device_id",
                    "status" to "created"
                )
            )
        }
        return deviceId
    }

    /**
     * These are the keys inside the file; renaming one strands data under the old key, and a
     * duplicate key would make two properties overwrite each other.
     */
    private companion object {
        const val ID_TOKEN = "ID_TOKEN"
        const val AGENT_PIC = "AGENT_PIC"
        const val AUTH_ID = "AUTH_ID"
        const val USER_AUTH_STATE = "USER_AUTH_STATE"
        const val ACCESS_TOKEN = "ACCESS_TOKEN"
        const val AUTH_ISSUER = "AUTH_ISSUER"
        const val AUTH_HOST_EXPIRES_AT = "AUTH_HOST_EXPIRES_AT"
        const val AUTH_SERVER_EXPIRES_AT = "AUTH_SERVER_EXPIRES_AT"
        const val TYPING_DELAY = "TYPING_DELAY"
        const val CHAT_ID = "CHAT_ID"
        const val IS_IN_HANDOVER_SESSION = "IS_IN_HANDOVER_SESSION"
        const val FIREBASE_TOKEN = "FIREBASE_TOKEN"
        const val ENCRYPTION_KEY = "ENCRYPTION_KEY"
        const val ENCRYPTION_IV = "ENCRYPTION_IV"
        const val DEVICE_ID = "DEVICE_ID"
    }
}
