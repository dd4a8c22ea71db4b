/*
 * Looks up the AuthGenerator in the manager's Koin root scope each time it is invoked.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator

internal class AuthGeneratorProvider(private val manager: ChatManager): () -> AuthGenerator {
    override fun invoke() = manager.koin.scopeRegistry.rootScope.get<AuthGenerator>()
}
