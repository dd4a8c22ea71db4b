/*
 * Koin components that resolve dependencies from MyIsolatedKoinContext instead of the global Koin.
 */
package no.ixvora.chatsdk.chat.core

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

abstract class IsolatedKoinComponent : KoinComponent {
    override fun getKoin(): Koin {
        return MyIsolatedKoinContext.koin
    }
}
