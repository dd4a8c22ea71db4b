/*
 * Callback contract for handover and connection results; implementers are Koin components.
 */
package no.ixvora.chatsdk.chat.common

import no.ixvora.chatsdk.chat.getKoin
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

interface CallbackHandover : KoinComponent {
    /**
     * Resolves injections from MyIsolatedKoinContext instead of global Koin.
     */
    override fun getKoin(): Koin {
        return MyIsolatedKoinContext.getKoin()
    }

    fun callHandover()
    fun onConnectionSuccess()
    fun onConnectionFailure()
}
