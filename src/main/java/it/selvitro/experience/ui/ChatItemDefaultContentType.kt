/*
 * Ignores its argument; the Nothing? return type allows null as the only value.
 */
package it.selvitro.experience.ui

// Tipo di contenuto predefinito per gli elementi della chat: nessuno.
object ChatItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
