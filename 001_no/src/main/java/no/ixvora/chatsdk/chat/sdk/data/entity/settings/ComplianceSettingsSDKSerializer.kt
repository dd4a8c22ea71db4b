/*
 * Converts ComplianceSettingsSDK to and from a bare string-keyed map by handing each step to one
 * shared map serializer. Encoding writes only languageSettings, and decoding wraps the decoded map
 * in a new instance.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// The settings are stored as a plain map from language key to its settings, without a wrapping object.
internal object ComplianceSettingsSDKSerializer : KSerializer<ComplianceSettingsSDK> {
    private val mapSerializer = MapSerializer(String.serializer(), ComplianceSettingsForLanguageSDK.serializer())

    /**
     * Reusing the map's descriptor makes formats treat this type as a map rather than a class with
     * fields.
     */
    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    override fun serialize(encoder: Encoder, value: ComplianceSettingsSDK) {
        mapSerializer.serialize(encoder, value.languageSettings)
    }

    override fun deserialize(decoder: Decoder): ComplianceSettingsSDK {
        return ComplianceSettingsSDK(mapSerializer.deserialize(decoder))
    }
}
