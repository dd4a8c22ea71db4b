/*
 * Sends SettingsEvents through one shared flow. emit writes to the flow and events exposes it
 * read-only, with Koin lookups bound to MyIsolatedKoinContext.
 */
package no.ixvora.chatsdk.chat.domain.cache

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class SettingsEventsFlow : KoinComponent {

    override fun getKoin(): Koin = MyIsolatedKoinContext.koin

    /**
     * replay = 1 gives a late collector the latest event. Once the 16 extra slots are full, the
     * oldest buffered event is dropped, so emit never suspends.
     */
    internal val events = MutableSharedFlow<SettingsEvents>(
        replay = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    suspend fun emit(event: SettingsEvents) {
        this@SettingsEventsFlow.events.emit(event)
    }

    fun events(): SharedFlow<SettingsEvents> = this@SettingsEventsFlow.events.asSharedFlow()
}
