package no.ixvora.chatsdk.chat.core

import org.koin.core.Koin

// Define a class specifically to hold the isolated Koin context
object MyIsolatedKoinContext {
    /**
     * Reading this before assignment throws; Logger catches that and falls back.
     */
    lateinit var koin: Koin
}
