/*
 * Finds the feedback form for a trigger type in the configured language's settings, falling back
 * to English.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext

fun Map<String, LanguageFeedbackSettingSDK>.feedbackForm(triggerType: TriggerTypeSDK): FeedbackFormDataSDK? {
    val languageCode = MyIsolatedKoinContext.koin.get<CoreSDKConfig>().languageCode ?: "en"
    // Returns null when neither the chosen language nor "en" has a form with this trigger.
    return this[languageCode]?.forms?.find { it.triggerType == triggerType } ?: this["en"]?.forms?.find { it.triggerType == triggerType }
}
