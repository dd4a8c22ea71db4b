package no.ixvora.chatsdk.chat.sdk.common.delegate

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Boolean preference.
 *
 * Reads and writes under [key], or under the property's name when [key] is null.
 */
class BoolPreference(
    private val preferences: SharedPreferences,
    private val key: String?,
    private val defaultValue: Boolean = false
) : ReadWriteProperty<Any, Boolean> {

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        preferences.edit().apply {
            putBoolean(key ?: property.name, value)
        }.apply()
    }

    override fun getValue(thisRef: Any, property: KProperty<*>) = preferences.getBoolean(key ?: property.name, defaultValue)
}
