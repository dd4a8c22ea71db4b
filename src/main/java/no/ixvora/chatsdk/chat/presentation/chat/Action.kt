package no.ixvora.chatsdk.chat.presentation.chat

import kotlin.random.Random

sealed class Action {
    /**
     * The generated toString and copy still use path, but equality ignores it.
     */
    data class OpenFile(val path: String) : Action() {
        // Never equal to any instance, itself included; the hash is random on every call.
        override fun equals(other: Any?): Boolean = false
        override fun hashCode(): Int = Random.nextInt()
    }
}
