package no.ixvora.chatsdk.chat.core

import android.app.Application

public object DI {

    /**
     * Initialize dependencies with provided application
     */
    internal fun setup(application: Application) {
        // Only forwards to SDKDependencies. Being internal, it cannot be called from outside the
        // module.
        SDKDependencies.setup(application)
    }

}
