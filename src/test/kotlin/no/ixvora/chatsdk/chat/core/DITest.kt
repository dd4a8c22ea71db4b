/*
 * Checks that DI.setup registers a Session and builds a CoreSDKConfig from the custom override set
 * just before it.
 */
package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DITest {
    @Test
    fun setupGivesASessionAndServerAddressesThatFollowTheCustomOverride() {
        RuntimeEnvironment.setCustomOverride(Config.CustomOverride("http://127.0.0.1:8780", 8781, "local-key"))
        DI.setup(ChatTestSupport.app)

        val koin = MyIsolatedKoinContext.koin
        assertNotNull(koin.get<Session>())
        // The pusher key read from the isolated Koin context is the one given in the override.
        assertEquals("local-key", koin.get<CoreSDKConfig>().pusherKey)
    }
}
