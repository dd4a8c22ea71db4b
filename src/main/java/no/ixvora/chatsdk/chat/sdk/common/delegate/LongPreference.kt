package no.ixvora.chatsdk.chat.sdk.common.delegate

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Long preference.
 *
 * Reads and writes under [key], or under the property's name when [key] is null.
 */
class LongPreference(
    private val preferences: SharedPreferences,
    private val key: String?,
    private val defaultValue: Long = 0L
) : ReadWriteProperty<Any, Long> {

    /**
     * Saves with apply(), so the write is asynchronous and a failure is never reported to the
     * caller.
     */
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
        preferences.edit().apply {
            putLong(key ?: property.name, value)
        }.apply()
    }

    /**
     * An absent key reads as defaultValue, 0L unless another default is passed.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>) = preferences.getLong(key ?: property.name, defaultValue)
}
