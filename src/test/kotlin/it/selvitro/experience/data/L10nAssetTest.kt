/*
 * The translations bundled in assets/l10n.json: a supported language translates t and tf keys, an
 * unsupported one leaves the Italian key.
 */
package it.selvitro.experience.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L10nAssetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun reset() { L10n.table = emptyMap() }

    @Test
    fun loadsLanguageFromAssetAndFallsBackToItalian() {
        L10n.load(context, "en")
        assertEquals("Messages", t("Messaggi"))
        assertEquals("2 people", tf("%d persone", 2))
        L10n.load(context, "de")
        assertEquals("3 Personen", tf("%d persone", 3))
        L10n.load(context, "pt")
        assertEquals("Messaggi", t("Messaggi"))
    }

    /** Ogni traduzione tiene i segnaposto della chiave nello stesso ordine, o tf si rompe. */
    @Test
    fun translationsKeepPlaceholders() {
        val raw = context.assets.open("l10n.json").bufferedReader().use { it.readText() }
        val marks = Regex("%[@ds]")
        for (language in listOf("en", "de", "fr", "es")) {
            val table = L10n.parse(raw, language)
            assertTrue(language, table.size > 300)
            for ((key, value) in table) {
                assertEquals("$language: $key", marks.findAll(key).map { it.value }.toList(), marks.findAll(value).map { it.value }.toList())
            }
        }
    }
}
