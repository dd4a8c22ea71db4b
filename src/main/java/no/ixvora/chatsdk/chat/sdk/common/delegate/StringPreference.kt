package no.ixvora.chatsdk.chat.sdk.common.delegate

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * String preference.
 *
 * Reads and writes under [key], or under the property's name when [key] is null.
 */
class StringPreference(
    private val preferences: SharedPreferences,
    private val key: String?,
    private val defaultValue: String = ""
) : ReadWriteProperty<Any, String> {

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        // commit = true writes synchronously, so the value is on disk before setValue returns.
        preferences.edit(commit = true) {
            putString(key ?: property.name, value)
        }
    }

    /**
     * The elvis also covers a null coming back from getString, so callers always get a non-null
     * String.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>) =
        preferences.getString(key ?: property.name, defaultValue) ?: defaultValue
}
