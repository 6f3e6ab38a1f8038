/*
 * Turns plain message text into link spans in three steps: a broad regex finds candidates,
 * trailing punctuation is trimmed from each, and the result must parse with java.net.URI as an
 * http(s) URL with a dotted host. Offsets refer to the original text, so callers can style the
 * exact characters shown.
 */
package it.selvitro.experience.data

import java.net.URI

/**
 * Finds http(s) and `www.` links in plain message text.
 *
 * [Link.start] and [Link.end] cover the link text as it appears in the string.
 * [Link.url] is the click target: for a `www.` link it gets `https://` prepended.
 * Trailing punctuation (`.,;:!?` …) is dropped, but a trailing `)` is kept
 * inside the link while the link has at least as many `(` as `)`.
 */
object ChatLinks {
    data class Link(val start: Int, val end: Int, val url: String)

    private const val TRAILING = ".,;:!?'’”)]}"

    private val pattern = Regex(
        "(?:https?://|www\\.)[^\\s<>\"«»]+",
        RegexOption.IGNORE_CASE,
    )

    fun find(text: String): List<Link> = pattern.findAll(text).mapNotNull { m ->
        val raw = m.value
        val startIdx = m.range.first

        // A `www.` match that continues a word, an e-mail address or a longer host is not a link start.
        if (raw.startsWith("www.", ignoreCase = true) && startIdx > 0 &&
            (text[startIdx - 1].isLetterOrDigit() || text[startIdx - 1] == '@' || text[startIdx - 1] == '.')
        ) return@mapNotNull null

        var end = m.range.last + 1
        while (end > startIdx && text[end - 1] in TRAILING) {
            if (text[end - 1] == ')' && text.substring(startIdx, end).count { it == '(' } >=
                text.substring(startIdx, end).count { it == ')' }
            ) break
            end--
        }
        val display = text.substring(startIdx, end)
        val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$display" else display

        // Accept only http(s) links with a dotted host; a malformed URL is skipped.
        val uri = runCatching { URI(url) }.getOrNull()
            ?: return@mapNotNull null
        if (uri.scheme?.lowercase() !in listOf("http", "https")) return@mapNotNull null
        // A host with no dot, such as "localhost", yields no link.
        if (uri.host?.contains('.') != true) return@mapNotNull null

        Link(start = startIdx, end = end, url = url)
    }.toList()
}
