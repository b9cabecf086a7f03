/*
 * Turns a voice or text query into a URL to open and a sentence to speak. resolve normalizes the
 * query, then tries each group in fixed order: back keywords, static keyword commands, feed search
 * commands, and finally a shop search that is flagged unhandled. Within each group the first match
 * wins. Matching is by substring on the normalized text, so one trigger can match inside a longer
 * word.
 */
package cz.prisatec.app.assistant

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.util.Locale

object CommandManager {

    /**
     * The order of this list decides ties. For "ukaz cenik a kosik" the košík entry comes first
     * and wins.
     */
    private val staticCommands = listOf(
        AssistantCommand(listOf("e-shop", "shop"), "https://www.shop.example/e-shop", "e-shop"),
        AssistantCommand(listOf("domu", "uvod"), "https://www.shop.example/uvod", "úvodní stránku"),
        AssistantCommand(listOf("kosik"), "https://www.shop.example/kosik", "košík"),
        AssistantCommand(listOf("cenik", "ceny"), "https://www.shop.example/cenik", "ceník"),
        AssistantCommand(listOf("kontakt", "kontakty"), "https://www.shop.example/kontakt-2", "kontakt"),
        AssistantCommand(listOf("ucet"), "https://www.shop.example/muj-ucet", "účet"),
        AssistantCommand(listOf("hodnoceni", "hodnotit"), "https://www.shop.example/hodnoceni-produktu", "hodnocení"),
        AssistantCommand(listOf("obchodni", "podminky"), "https://www.shop.example/obchodni-podminky", "obchodní podmínky"),
        AssistantCommand(listOf("udaje", "osobni"), "https://www.shop.example/ochrana-osobnich-udaju", "osobní údaje"),
        AssistantCommand(listOf("akce", "vyprodej"), "https://www.shop.example/akce", "akce"),
        AssistantCommand(listOf("novinky"), "https://www.shop.example/novinky", "novinky"),
        AssistantCommand(listOf("stahnout", "aplikace"), "https://www.shop.example/stahovani", "stahování")
    )

    /**
     * normalize turns "trička" into "tricka", because č is folded before the synonym step, and the
     * "tricka" trigger catches that form.
     */
    private val feedCommands = listOf(
        FeedSearchCommand(listOf("trika", "tricka", "triko")),
        FeedSearchCommand(listOf("dziny", "džíny", "rifle", "jeans"))
    )

    /**
     * Pomocná funkce pro normalizaci textu (diakritika, speciální znaky, synonyma).
     */
    fun normalize(text: String): String {
        // Lowercasing uses the device locale, and only the listed Czech letters are folded. Others
        // such as "ó" stay unchanged.
        return text.lowercase(Locale.getDefault())
            .replace("é", "e")
            .replace("ě", "e")
            .replace("š", "s")
            .replace("č", "c")
            .replace("ř", "r")
            .replace("ž", "z")
            .replace("ý", "y")
            .replace("á", "a")
            .replace("í", "i")
            .replace("ů", "u")
            .replace("ú", "u")
            .replace("ď", "d")
            .replace("ť", "t")
            .replace("ň", "n")
            // synonyma jeansu a džín:
            .replace("jeans", "dziny")
            .replace("rifle", "dziny")
            .replace("džíny", "dziny")
            // synonyma triček:
            .replace("trička", "trika")
            .replace("triko", "trika")
            // synonyma obuvi:
            .replace("obuv", "boty")
    }

    /**
     * Rozpoznání příkazu a vrácení odpovídající URL a textu pro syntézu řeči.
     */
    fun resolve(context: Context, query: String): CommandResult {
        // The normalized text is used only for matching. The raw query is what goes to resolveUrl,
        // the spoken text and the search URL.
        val normalizedQuery = normalize(query)
        Log.d("CommandManager", "Dotaz: $query → normalizováno: $normalizedQuery")

        // This loop only logs each feed match and does not change the result.
        feedCommands.forEach {
            val match = it.matches(normalizedQuery)
            Log.d("CommandManager", "Feed match: ${it.triggers} → $match")
        }

        // 1) Navigační klíčová slova v češtině (návrat zpět, bez URL).
        if (normalizedQuery.contains("zpet") || normalizedQuery.contains("vratit")) {
            // The back check comes before any command, so "zpet na kosik" returns this, not the
            // cart. A null url here means there is no page to open.
            return CommandResult(url = null, speak = "Vracím se", handled = true)
        }

        // 2) Statické příkazy dle klíčových slov.
        val staticMatch = staticCommands.firstOrNull { it.matches(normalizedQuery) }
        if (staticMatch != null) {
            return CommandResult(url = staticMatch.url, speak = staticMatch.speakText(), handled = true)
        }

        // 3) Dynamické příkazy s dotazem (např. "ukaž mi trička").
        val dynamicCommand = feedCommands.firstOrNull { it.matches(normalizedQuery) }
        if (dynamicCommand != null) {
            val url = dynamicCommand.resolveUrl(context, query)
            return CommandResult(url = url, speak = dynamicCommand.speakText(query), handled = true)
        }

        // 4) Pokud není nic rozpoznáno, přesměruj na prohledávání e-shopu s daným dotazem.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val searchUrl = "https://www.shop.example/?post_type=product&s=$encodedQuery"
        // Only this fallback returns handled = false, although it still carries a URL.
        return CommandResult(url = searchUrl, speak = "Hledám \"$query\"", handled = false)
    }

    data class CommandResult(
        val url: String?,
        val speak: String,
        val handled: Boolean
    )
}
