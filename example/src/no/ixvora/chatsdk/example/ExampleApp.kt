package no.ixvora.chatsdk.example

import android.app.Application
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment

/**
 * The host app's part: point the SDK at the chat service on this machine (the CUSTOM override),
 * start it with a bot key, and open the chat.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        RuntimeEnvironment.setCustomOverride(
            Config.CustomOverride(
                serverUrl = System.getProperty("example.server", "http://127.0.0.1:8780"),
                pusherPort = Integer.getInteger("example.pusherPort", 8781),
            )
        )
        ChatKindlySDK.start(this, System.getProperty("example.botKey", "stub-bot"))
        ChatKindlySDK.launchChat(this)
    }
}
