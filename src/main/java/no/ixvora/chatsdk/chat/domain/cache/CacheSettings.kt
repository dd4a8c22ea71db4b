/*
 * Holds the chatbot key, a changeable language code and an optional Configs value. Koin lookups go
 * to MyIsolatedKoinContext instead of the global Koin instance.
 */
package no.ixvora.chatsdk.chat.domain.cache

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.entites.Configs
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class CacheSettings(
    val  chatBotKey : String,
    internal var languageCode: String
):
    KoinComponent {

    override fun getKoin(): Koin = MyIsolatedKoinContext.koin

    /**
     * Stays null until initSettings runs, so getSettings returns null before that call.
     */
    internal var settings: Configs? = null

     fun initSettings(sdkConfigs: Configs) {
        this.settings = sdkConfigs
    }


    fun initLanguage(languageCode:String) {
        this.languageCode = languageCode
    }



    fun getLanguageCode(): String {
        return languageCode
    }

    fun getSettings(): Configs? {
        return this.settings
    }

}
