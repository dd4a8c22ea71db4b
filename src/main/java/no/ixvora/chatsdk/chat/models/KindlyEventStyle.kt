/*
 * Holds optional style strings for the chat's background, buttons, header, input field and user
 * and bot messages; each defaults to null, so callers can set any subset.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventStyle(
    val background: String? = null,
    val buttonBackground: String? = null,
    val buttonText: String? = null,
    val headerBackground: String? = null,
    val headerText: String? = null,
    val inputBackground: String? = null,
    val inputText: String? = null,
    val userMessageBackground: String? = null,
    val userMessageTextColor: String? = null,
    val botMessageBackground: String? = null,
    val botMessageTextColor: String? = null,
)
