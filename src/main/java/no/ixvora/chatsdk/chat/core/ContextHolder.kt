/*
 * Holds one process-wide mutable Context, which stays null until some caller assigns it.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context

object ContextHolder {
    var appContext: Context? = null
}
