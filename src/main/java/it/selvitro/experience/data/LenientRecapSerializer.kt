/*
 * Decodes an optional service recap so that a malformed recap becomes null instead of failing the
 * whole board that contains it.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull

/**
 * Il recap che non deve bloccare la lettura dell'intera bacheca: un recap
 * che non si riesce a leggere diventa `null` invece di far fallire tutto.
 */
object LenientRecapSerializer : KSerializer<ServiceRecap?> {

    /**
     * The strict nullable serializer, used for encoding and for decoders that are not JSON.
     */
    private val inner: KSerializer<ServiceRecap?> = ServiceRecap.serializer().nullable

    override val descriptor: SerialDescriptor = inner.descriptor

    override fun serialize(encoder: Encoder, value: ServiceRecap?) =
        inner.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): ServiceRecap? {
        // The element is read in full before decoding, so the parent decoder moves past it even
        // when the recap is rejected.
        val json = decoder as? JsonDecoder ?: return inner.deserialize(decoder)
        val element = json.decodeJsonElement()
        if (element is JsonNull) return null
        // Un recap illeggibile si scarta: meglio nessun recap che nessuna bacheca.
        return runCatching {
            // Any exception while decoding is swallowed by runCatching and becomes null.
            bkJson.decodeFromJsonElement(ServiceRecap.serializer(), element)
        }.getOrNull()
    }
}
