package no.ixvora.chatsdk.chat.domain.cache

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.entites.Configs
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class CacheSettings(
    val  chatBotKey : String,
    internal var langCode: String
):
    KoinComponent {

    /**
     * Resolves dependencies from the SDK's isolated Koin context, not the global one.
     */
    override fun getKoin(): Koin = MyIsolatedKoinContext.koin

    /**
     * Stays null until initSettings is called, so getSettings returns null before then.
     */
    internal var configs: Configs? = null

     fun initSettings(sdkConfigs: Configs) {
        this.configs = sdkConfigs
    }


    fun initLanguage(languageCode:String) {
        langCode = languageCode
    }



    fun getLanguageCode(): String {
        return langCode
    }

    fun getSettings(): Configs? {
        return this.configs
    }

}
