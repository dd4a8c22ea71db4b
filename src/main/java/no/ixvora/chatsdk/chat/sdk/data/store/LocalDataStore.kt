/*
 * Keeps the SDK's session values (tokens, chat id, handover flag, typing delay, encryption key and
 * IV, device id) in one private SharedPreferences file. Each value is a property delegated to a
 * preference helper built over that file with its own key. One method reports empty encryption
 * values, and another creates a device id on first use.
 */
package no.ixvora.chatsdk.chat.sdk.data.store

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.common.delegate.BoolPreference
import no.ixvora.chatsdk.chat.sdk.common.delegate.LongPreference
import no.ixvora.chatsdk.chat.sdk.common.delegate.StringPreference

class LocalDataStore(context: Context) {

    /**
     * Each constant is the key given to exactly one delegate below, so every value has its own
     * entry name.
     */
    private companion object {
        const val ID_TOKEN = "ID_TOKEN"
        const val AGENT_PIC = "AGENT_PIC"
        const val AUTH_ID = "AUTH_ID"
        const val USER_AUTH_STATE = "USER_AUTH_STATE"
        const val TYPING_DELAY = "TYPING_DELAY"
        const val CHAT_ID = "CHAT_ID"
        const val IS_IN_HANDOVER_SESSION = "IS_IN_HANDOVER_SESSION"
        const val FIREBASE_TOKEN = "FIREBASE_TOKEN"
        const val ENCRYPTION_KEY = "ENCRYPTION_KEY"
        const val ENCRYPTION_IV = "ENCRYPTION_IV"
        const val DEVICE_ID = "DEVICE_ID"
    }

    /**
     * MODE_PRIVATE limits the file to this app, and every delegate below shares this one instance.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("no.ixvora.sdk", Context.MODE_PRIVATE)

    private val kindlyTokenDelegate = StringPreference(preferences, ID_TOKEN)


    private val agentPicDelegate = StringPreference(preferences, AGENT_PIC)
    private val jwtTokenDelegate = StringPreference(preferences, AUTH_ID)
    private val userAuthStateDelegate = StringPreference(preferences, USER_AUTH_STATE)
    private val isInHandoverSessionDelegate =
        BoolPreference(preferences, IS_IN_HANDOVER_SESSION, false)
    private val chatIdDelegate = StringPreference( preferences, CHAT_ID)
    private val typingDelayDelegate = LongPreference( preferences, TYPING_DELAY)
    private val firebaseTokenDelegate = StringPreference( preferences, FIREBASE_TOKEN)
    private val encryptionKeyDelegate = StringPreference( preferences, ENCRYPTION_KEY)
    private val encryptionIVDelegate = StringPreference( preferences, ENCRYPTION_IV)
    private val deviceIdDelegate = StringPreference(preferences, DEVICE_ID)

    /**
     * These properties have no backing field, so each read or write goes through its delegate's
     * getValue or setValue and nothing is cached here.
     */
    var kindlyToken: String by kindlyTokenDelegate


    var agentPic: String by agentPicDelegate
    var jwtToken: String by jwtTokenDelegate
    var userAuthState: String by userAuthStateDelegate
    var isInHandoverSession: Boolean by isInHandoverSessionDelegate
    var chatId: String by chatIdDelegate
    var typingDelay: Long by typingDelayDelegate
    var firebaseToken: String by firebaseTokenDelegate
    var encryptionKey: String by encryptionKeyDelegate
    /**
     * If either value is empty, this only reports a message through SentryHelper tagged
     * action=verify_encryption_keys; it neither throws nor fills the values.
     */
    fun verifyEncryptionKeys() {
        val hasKeys = !encryptionKey.isNullOrEmpty() && !encryptionIV.isNullOrEmpty()
        if (!hasKeys) {
            SentryHelper.captureMessage(
                "Encryption keys are missing in LocalDataStore",
                null,
                tags = mapOf("action" to "verify_encryption_keys")
            )
        }
    }

    var encryptionIV: String by encryptionIVDelegate
    var deviceId: String by deviceIdDelegate
    /**
     * This generates a random UUID only when the stored id is empty. For example, the first call
     * stores and returns a new 36-character id, and later calls skip the if and return that same
     * value.
     */
    fun getOrCreatePersistentDeviceId(): String {
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
        }
        return deviceId
    }
}
