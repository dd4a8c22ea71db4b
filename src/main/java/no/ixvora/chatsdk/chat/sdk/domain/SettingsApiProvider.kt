/*
 * Returns a SettingsApi resolved from ChatManager's Koin root scope each time it is invoked.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.api.SettingsApi

class SettingsApiProvider(
    private val chatManager: ChatManager
) : () -> SettingsApi {
    override fun invoke(): SettingsApi = chatManager.koin.scopeRegistry.rootScope.get<SettingsApi>()
}
