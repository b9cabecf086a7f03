/*
 * Maps a spoken query to a shop URL through a list of trigger words. matches tests a query that
 * has already been normalized. resolveUrl looks through the stored feed changes for a product
 * whose normalized name contains a trigger, and otherwise builds a product search for the query.
 */
package cz.prisatec.app.assistant

import android.content.Context
import cz.prisatec.app.AktualityManager
import java.net.URLEncoder

/**
 * Dynamický příkaz asistenta: klíčové slovo -> první produkt z uloženého feedu, jinak hledání.
 */
data class FeedSearchCommand(
    val triggers: List<String>
) {
    fun matches(normalizedQuery: String): Boolean {
        // A plain substring test, so triggers must already be in normalized form. For example,
        // "dziny" matches "modre dziny".
        return triggers.any { normalizedQuery.contains(it) }
    }

    fun resolveUrl(context: Context, query: String): String {
        // The first stored change that matches wins. With "Triko", "Pánské DŽÍNY" and "Rifle slim"
        // stored, the second item is chosen.
        val produkt = AktualityManager.nactiZmeny(context).firstOrNull { zmena ->
            val nazev = CommandManager.normalize(zmena.nazev)
            triggers.any { nazev.contains(it) }
        }
        // The fallback encodes the query exactly as given, not normalized: "Modré džíny" becomes
        // s=Modr%C3%A9+d%C5%BE%C3%ADny, with the space encoded as a plus.
        return produkt?.url
            ?: "https://www.shop.example/?post_type=product&s=${URLEncoder.encode(query, "UTF-8")}"
    }

    fun speakText(query: String): String {
        return "Hledám v nabídce \"$query\""
    }
}
