package no.ixvora.chatsdk.chat.core.notification

/** What the SDK makes of the data of a push message. */
internal sealed class KindlyPushPayload {

    data class Encrypted(
        val chatId: String,
        val title: String,
        val body: String,
        val data: Map<String, String>,
    ) : KindlyPushPayload()

    /** Some required fields are missing or empty; [missing] names them. */
    data class Incomplete(val missing: List<String>) : KindlyPushPayload()

    /** Not a Kindly push. */
    object NotKindly : KindlyPushPayload()

    companion object {

        const val KEY_CHAT_ID = "chat_id"
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"

        /** A Kindly push carries "notification_source" set to "KINDLY". */
        fun isKindly(data: Map<String, String>): Boolean =
            data["notification_source"] == "KINDLY"

        fun parse(data: Map<String, String>): KindlyPushPayload {
            // The check is case-sensitive: "kindly" gives NotKindly.
            if (!isKindly(data)) return NotKindly

            // An empty value counts as missing. Names keep this fixed order: with only title = ""
            // present, the result is Incomplete([chat_id, title, body]).
            val missing = listOf(KEY_CHAT_ID, KEY_TITLE, KEY_BODY)
                .filter { data[it].isNullOrEmpty() }
            if (missing.isNotEmpty()) return Incomplete(missing)

            // getValue cannot throw here, since every key was checked above. [data] keeps the
            // whole map, including the source and these three keys.
            return Encrypted(
                chatId = data.getValue(KEY_CHAT_ID),
                title = data.getValue(KEY_TITLE),
                body = data.getValue(KEY_BODY),
                data = data,
            )
        }
    }
}
