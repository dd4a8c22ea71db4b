/*
 * Internal helpers shared across the SDK: one lazily built Gson for JSON round-trips into model
 * types, reading the message from error bodies, starting activities and reading serializable
 * extras across Android versions, dp-to-pixel conversion and visibility shortcuts. The Gson is
 * created on first use and reused by cast and both toModel overloads.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTODeserializer
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDKDeserializer
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.UpdatedContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.UpdatedContextDeserializer
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.ComplianceSettingsSDK
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.Serializable

@PublishedApi internal val gson: Gson by lazy {
    GsonBuilder()
        .setLenient()
        .registerTypeAdapter(FormSDK::class.java, FormSDKDeserializer())
        .registerTypeAdapter(FormFieldDTO::class.java, FormFieldDTODeserializer())
        .registerTypeAdapter(UpdatedContext::class.java, UpdatedContextDeserializer())
        .registerTypeAdapter(
            ComplianceSettingsSDK::class.java,
            ComplianceSettingsSDK.Companion.Deserializer(),
        )
        .create()
}

/**
 * Serializes the receiver to a JSON tree and reads it back as clazz, so fields match by JSON name
 * and the registered deserializers apply.
 */
internal fun <T> Any.cast(clazz: Class<T>): T {
    val tree = gson.toJsonTree(this)
    return gson.fromJson(tree, clazz)
}

internal inline fun <reified T> Any.toModel(): T {
    val element = gson.toJsonTree(this)
    return gson.fromJson(element, T::class.java)
}

internal inline fun <reified T> String.toModel(): T {
    return gson.fromJson(this, T::class.java)
}

/**
 * string() consumes the body, so this can be read once per response; it throws JSONException if
 * the body is not a JSON object or has no message key.
 */
internal val ResponseBody.errorMessage: String get() = JSONObject(string())["message"].toString()

@PublishedApi internal fun <T> Activity.goto(clazz: Class<T>, clearStack: Boolean = false) {
    val intent = Intent(this, clazz)
    // Together these flags leave the new activity alone in a fresh task, so Back cannot return to
    // earlier screens.
    if (clearStack) intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

internal fun <T> Activity.Intent(clazz: Class<T>): Intent {
    return Intent(this, clazz)
}

internal fun <T : Serializable> Intent.getSerializable(key: String, m_class: Class<T>): T? {
    // API 33 added the typed overload; older versions use the deprecated call with an unchecked
    // cast.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        this.getSerializableExtra(key, m_class)
    } else {
        @Suppress("DEPRECATION") this.getSerializableExtra(key) as T?
    }
}

/**
 * Uses system display metrics, so at density 2.0 a value of 16 gives 32; toInt drops any fraction.
 */
internal val Number.toPx
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

internal fun EditText.text(): String {
    return this.text.toString()
}

internal fun View.visible() {
    this.visibility = View.VISIBLE
}

internal fun View.gone() {
    this.visibility = View.GONE
}

internal fun View.invisible() {
    this.visibility = View.INVISIBLE
}
