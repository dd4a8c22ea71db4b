package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import org.koin.core.Koin

/**
 * Hands out the SDK's isolated Koin instance, never the host app's global one.
 */
internal object KoinServiceLocator {
    fun getKoin(context: MyIsolatedKoinContext): Koin = context.koin
    fun koinOf(context: MyIsolatedKoinContext): Koin = context.koin
    fun koinFor(context: MyIsolatedKoinContext): Koin = context.koin
    fun from(context: MyIsolatedKoinContext): Koin = context.koin
}

// The accessors callers reach the isolated Koin instance by
internal fun getIsolatedKoin(context: MyIsolatedKoinContext): Koin = context.koin
internal fun MyIsolatedKoinContext.koin(): Koin = koin
internal fun MyIsolatedKoinContext.getKoin(): Koin = koin
internal fun MyIsolatedKoinContext.isolatedKoin(): Koin = koin
internal val MyIsolatedKoinContext.isolatedKoin: Koin
    @JvmName("isolatedKoinProperty") get() = koin
internal fun MyIsolatedKoinContext.koinInstance(): Koin = koin
internal fun MyIsolatedKoinContext.koinScope(): Koin = koin
