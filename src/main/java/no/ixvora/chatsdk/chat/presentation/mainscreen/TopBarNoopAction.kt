package no.ixvora.chatsdk.chat.presentation.mainscreen

/** No-op zero-argument TopBar callback; no captures. */
internal object TopBarNoopAction : () -> Unit {
    /**
     * Does nothing; one shared instance serves every caller needing an empty action.
     */
    override fun invoke() { }
}
