/*
 * Resolves the Api from the manager's Koin root scope on every invocation.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.api.Api

internal class ApiProvider(private val manager: ChatManager): () -> Api {
    override fun invoke() = manager.koin.scopeRegistry.rootScope.get<Api>()
}
