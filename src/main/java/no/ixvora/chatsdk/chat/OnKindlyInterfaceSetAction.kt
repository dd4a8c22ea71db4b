/*
 * Stores the given interaction in the shared LifecycleVars.kindlyInterface, replacing any earlier
 * value; passing null clears it.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.common.KindlySDKInteraction
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

internal object OnKindlyInterfaceSetAction : (KindlySDKInteraction?) -> Unit {
    override fun invoke(interaction: KindlySDKInteraction?) {
        LifecycleVars.kindlyInterface = interaction
    }
}
