package no.ixvora.chatsdk.chat

/**
 * Stateless singleton whose invocation has no effect.
 */
internal object HandoverCallbackAction : () -> Unit {
    override fun invoke() {
        // Default handover callback does nothing
    }
}
