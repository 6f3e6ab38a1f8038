/*
 * The translation table and its lookups, the language choices, and the links found in chat text.
 */
package it.selvitro.experience.data

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Both L10n.table and the default Locale are global, so the test that changes them puts them back
 * in a finally block and leaves the other tests unaffected.
 */
class TextTest {

    @Test
    fun parsePicksOneLanguageSection() {
        // The "de" section is a string, not an object, and parse treats it like the missing "fr"
        // section: both give an empty map.
        val raw = """{"en": {"Ciao": "Hello", "Alle %@ restano %d posti": "At %@ %d seats are left"}, "de": "nein"}"""
        assertEquals(mapOf("Ciao" to "Hello", "Alle %@ restano %d posti" to "At %@ %d seats are left"), L10n.parse(raw, "en"))
        assertEquals(emptyMap<String, String>(), L10n.parse(raw, "fr"))
        assertEquals(emptyMap<String, String>(), L10n.parse(raw, "de"))
        // A non-string value inside the chosen section makes parse throw instead of skipping the
        // entry; runCatching turns that throw into a failed Result.
        assertTrue(runCatching { L10n.parse("""{"en": {"k": ["v"]}}""", "en") }.isFailure)
    }

    @Test
    fun tAndTfTranslateWithTheItalianKeyAsFallback() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.ITALY)
        try {
            assertEquals("Ciao", t("Ciao"))
            // With an empty table tf formats the Italian key itself: %@ takes the string and %d
            // the number.
            assertEquals("Alle 10:00 restano 3 posti", tf("Alle %@ restano %d posti", "10:00", 3))
            L10n.table = L10n.parse("""{"en": {"Ciao": "Hello", "Alle %@ restano %d posti": "At %@ %d seats are left"}}""", "en")
            assertEquals("Hello", t("Ciao"))
            assertEquals("At 10:00 3 seats are left", tf("Alle %@ restano %d posti", "10:00", 3))
            // A key missing from a loaded table falls back to the Italian key unchanged.
            assertEquals("Arrivederci", t("Arrivederci"))
        } finally {
            L10n.table = emptyMap()
            Locale.setDefault(locale)
        }
    }

    @Test
    fun languageChoicesFallBackToItalian() {
        // appLanguage ignores case ("EN" gives "en"), and both pickers turn an unsupported code
        // such as "pt" into "it".
        assertEquals("en", L10n.appLanguage("EN"))
        assertEquals("it", L10n.appLanguage("pt"))
        assertEquals("de", deviceLocale("de"))
        assertEquals("it", deviceLocale("pt"))
    }

    @Test
    fun chatLinksTrimPunctuationAndSkipNonLinks() {
        fun links(text: String) = ChatLinks.find(text)
        // The range is start-inclusive and end-exclusive over the original text: "Vedi " is 5
        // characters and the 21-character URL ends at 26, so the trailing full stop is left out.
        assertEquals(listOf(ChatLinks.Link(5, 26, "https://example.com/a")), links("Vedi https://example.com/a."))
        // La parentesi chiusa resta finché bilancia una aperta.
        assertEquals(listOf(ChatLinks.Link(1, 21, "https://www.example.it/x_(y)")), links("(www.example.it/x_(y))"))
        assertEquals(listOf(ChatLinks.Link(0, 15, "https://WWW.Example.com")), links("WWW.Example.com, grazie"))
        // No link is expected for a www host after an @, for the plain http localhost address, or
        // for a host containing ^.
        assertEquals(emptyList<ChatLinks.Link>(), links("scrivi a info@www.example.com"))
        assertEquals(emptyList<ChatLinks.Link>(), links("http://localhost:8080/x"))
        assertEquals(emptyList<ChatLinks.Link>(), links("https://bad^host.com"))
    }
}
