/*
 * Recursively converts org.json objects and arrays into plain Kotlin maps and lists.
 */
package no.ixvora.chatsdk.chat.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = get(it)) {
        is JSONArray -> value.toList()
        is JSONObject -> value.toMap()
        // JSONObject.NULL is matched by equality and becomes a Kotlin null, so callers get real
        // nulls.
        JSONObject.NULL -> null
        else -> value
    }
}

fun JSONArray.toList(): List<Any?> = List(length()) { i ->
    when (val value = get(i)) {
        is JSONArray -> value.toList()
        is JSONObject -> value.toMap()
        JSONObject.NULL -> null
        else -> value
    }
}
