/*
 * Fetches a product XML feed over HTTP, turns every item updated since a fixed ten-day cutoff into
 * a Zmena record, and stores the list as JSON in the app's external files directory.
 * ziskejZmenyZFeedu drives the flow: it takes the cutoff from ziskejKontrolniDatum and streams the
 * XML with a pull parser. It collects tag values into local variables until each closing item tag,
 * then overwrites zmeny.json through ulozZmeny. The shared Gson instance with LocalDateTimeAdapter
 * both writes and reads that file, so stored dates round-trip. inicializujSoubory can seed an
 * empty array that nactiZmeny reads back as an empty list.
 */
package cz.prisatec.app

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.File
import java.lang.reflect.Type
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object AktualityManager {

    // Feed URL: zdroj je ve strings.xml (@string/woo_feed_url)

    private const val ZMENY_FILENAME = "zmeny.json"

    /**
     * Pretty printing only affects layout of the stored file; the registered adapter makes every
     * LocalDateTime field, in both directions, go through LocalDateTimeAdapter as plain ISO text.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeAdapter())
        .create()


    // ===== Data class jedné změny =====
    data class Zmena(
        val id: String,                      // jedinečný identifikátor
        val typ: String,                     // "Feed"
        val nazev: String,                   // název produktu
        val url: String,                     // odkaz z feedu
        val datumZmeny: LocalDateTime,       // kdy byla změna provedena
        val datumZaznamu: LocalDateTime,     // datum vydání (release_date), jinak datum změny
        val zmenaObsah: String = "",         // typ změny (Sleva, Změna ceny, Stav skladu...)
        val dostupnost: String,              // text dostupnosti ("in_stock" / "out_of_stock" / "")
        val produktId: String? = null,       // <id> produktu
        val cenaText: String = "",           // cena
        val slevaText: String = "",          // sleva
        val releaseDateText: String = "",
        val lastUpdatedText: String = "",
        val mnozstviSkladem: String         // <stock_quantity>
    ) {
        // Branches are checked in order, so a positive stock count wins over the availability
        // text: mnozstviSkladem "5" gives "SKLADEM (5 ks)" even when dostupnost is "out_of_stock",
        // while "0" or a non-number falls through to the availability checks.
        val dostupnostText: String
            get() = when {
                // toIntOrNull yields null for blank or non-numeric text, and the comparison with
                // true turns that null into false.
                mnozstviSkladem.toIntOrNull()?.let { it > 0 } == true -> "SKLADEM (${mnozstviSkladem} ks)"
                dostupnost.equals("out_of_stock", ignoreCase = true) || dostupnost == "0" -> "VYPRODÁNO"
                dostupnost.equals("in_stock", ignoreCase = true) -> "SKLADEM"
                // Any other availability value not matched above is shown unchanged.
                dostupnost.isBlank() -> "neuvedeno"
                else -> dostupnost
            }


        // Jedinečný identifikátor změny
        val vytvorId: String
            get() = "$id|$datumZmeny"
    }

    // ===== Adapter pro korektní práci s LocalDateTime (serialize + deserialize) =====
    class LocalDateTimeAdapter :
        JsonSerializer<LocalDateTime>,
        JsonDeserializer<LocalDateTime> {

        override fun serialize(
            src: LocalDateTime,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            // toString gives ISO-8601 local date-time text without an offset, which
            // LocalDateTime.parse accepts back.
            return JsonPrimitive(src.toString())
        }

        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): LocalDateTime {
            // A non-string JSON value or malformed text throws here, and the exception leaves
            // gson.fromJson in the readers below, which do not catch it.
            return LocalDateTime.parse(json.asString)
        }
    }

    // ===== Vytvoření prázdného JSON souboru, pokud ještě neexistuje =====
    fun inicializujSoubory(context: Context) {
        val file = File(context.getExternalFilesDir(null), ZMENY_FILENAME)
        // An existing file is never overwritten, so previously stored changes survive repeated
        // initialisation.
        if (!file.exists()) {
            // vytvoří prázdný JSON array
            file.writeText("[]")
        }
    }

    // ===== Pomocná: bezpečně překonvertuje řetězec na LocalDateTime nebo vrátí null =====
    private fun String.toLocalDateTimeOrNull(formatter: DateTimeFormatter): LocalDateTime? {
        // Any parse failure, including the empty string left when an item lacks the tag, becomes
        // null instead of an exception.
        return try {
            LocalDateTime.parse(this, formatter)
        } catch (e: Exception) {
            null
        }
    }

    // ===== Univerzální kontrolní datum (zobrazuje změny od 00:00 před 10 dny) =====
    fun ziskejKontrolniDatum(): LocalDateTime {
        // Truncating to midnight makes the window whole days: called at 14:35, it returns 00:00 of
        // the day ten days back.
        return LocalDateTime.now().minusDays(10)
            .withHour(0).withMinute(0).withSecond(0).withNano(0)
    }


    // ===== Načítání změn z WooCommerce feedu =====
    fun ziskejZmenyZFeedu(context: Context): List<Zmena> {
        // Computed once so every item in this run is compared against the same instant.
        val kontrolniDatum = ziskejKontrolniDatum()
        Log.d("AktualityManager", "🕒 Kontrolní datum: $kontrolniDatum")

        val zmeny = mutableListOf<Zmena>()

        val feedUrl = context.getString(R.string.woo_feed_url)

        try {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(feedUrl)
                .header("User-Agent", "Mozilla/5.0 (Android)")
                .build()

            // execute blocks until the response arrives, so this method must run off the Android
            // main thread.
            val response = client.newCall(request).execute()
            // On a non-2xx status the method returns before ulozZmeny, leaving the previously
            // stored zmeny.json untouched.
            if (!response.isSuccessful) { response.close(); return emptyList() }

            // The whole body is read into memory as one string before parsing.
            val xmlString = response.body?.string() ?: return emptyList()
            Log.d("AktualityManager", "📦 Feed načten, délka: ${xmlString.length}")

            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            // With namespace processing on, parser.name returns the local name, so a prefixed tag
            // such as g:id matches "id" below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(xmlString.byteInputStream(), null)

            // These hold the current item's values between tags and are cleared only after each
            // closing item tag, so a value from a tag outside any item carries into the next item
            // unless that item sets it.
            var text = ""
            var release_date = ""
            var last_updated = ""
            var id: String = ""
            var nazev = ""
            var url = ""
            var dostupnost = ""
            var cena = ""
            var sleva = ""
            var mnozstviSkladem: String = ""


            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> text = ""

                    XmlPullParser.TEXT -> text = parser.text ?: ""

                    // Tag names are lowercased before matching, so "ID" or "Title" in the feed
                    // fill the same fields. Only the last TEXT event before a closing tag is kept,
                    // and text is cleared at every START_TAG and END_TAG, so an empty element gets
                    // "" and a value split by a comment or entity keeps just its last piece.
                    XmlPullParser.END_TAG -> {
                        // Unlisted tags only clear text.
                        when (parser.name.lowercase()) {
                            "release_date" -> release_date      = text
                            "last_updated" -> last_updated      = text
                            "title"        -> nazev             = text
                            "link"         -> url               = text
                            "availability" -> dostupnost        = text
                            "price"        -> cena              = text
                            "sale_price"   -> sleva             = text
                            "stock_quantity" -> mnozstviSkladem = text
                            "id" -> id = text
                            "item" -> {
                                // The release date must carry an offset; parsing into
                                // LocalDateTime keeps the local fields and drops the offset.
                                val isoFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                                // last_updated must match this exact space-separated pattern with
                                // seconds; any other shape parses to null and the item is skipped.
                                val customFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

                                val releaseDateParsed = release_date.toLocalDateTimeOrNull(isoFormatter)
                                val lastUpdatedParsed = last_updated.toLocalDateTimeOrNull(customFormatter)
                                // Each list has at most one element, so maxOrNull yields the
                                // parsed value or null.
                                val latestDate = listOfNotNull(lastUpdatedParsed).maxOrNull()
                                val latestReleaseDate = listOfNotNull(releaseDateParsed).maxOrNull()

                                Log.d("AktualityManager", "🧪 releaseDateText: $release_date → $releaseDateParsed")
                                Log.d("AktualityManager", "🧪 lastUpdatedText: $last_updated → $lastUpdatedParsed")
                                Log.d("AktualityManager", "🧪 datumZmeny: $latestDate vs kontrolniDatum: $kontrolniDatum")

                                // Only last_updated decides inclusion; a time exactly equal to the
                                // cutoff is kept, because isBefore is false for equal values.
                                if (latestDate != null && !latestDate.isBefore(kontrolniDatum)) {
                                    val zmenaTypy = mutableListOf<String>()
                                    // Labels come from which fields are non-empty, not from
                                    // comparison with earlier values: an item with price and
                                    // availability but no sale_price gets "Změna ceny, Stav
                                    // skladu".
                                    if (cena.isNotEmpty()) zmenaTypy.add("Změna ceny")
                                    if (sleva.isNotEmpty()) zmenaTypy.add("Sleva")
                                    if (dostupnost.isNotEmpty()) zmenaTypy.add("Stav skladu")

                                    Log.d("AktualityManager", "✅ Přidávám změnu: $nazev → $latestDate")

                                    // The feed id fills both id and produktId, and items with the
                                    // same id are added separately.
                                    zmeny.add(
                                        Zmena(
                                            id = id,
                                            typ = "Feed",
                                            nazev = nazev,
                                            url = url,
                                            zmenaObsah = zmenaTypy.joinToString(", "),
                                            dostupnost = dostupnost,
                                            datumZmeny = latestDate,
                                            datumZaznamu = latestReleaseDate ?: latestDate,
                                            cenaText = cena,
                                            slevaText = sleva,
                                            releaseDateText = release_date,
                                            lastUpdatedText = last_updated,
                                            produktId = id,
                                            mnozstviSkladem = mnozstviSkladem
                                        )
                                    )
                                } else {
                                    Log.d("AktualityManager", "⏩ Ignorováno: $nazev → $latestDate")
                                }

                                // Reset prázdných hodnot
                                nazev = ""; url = ""; dostupnost = ""; cena = ""; sleva = ""; release_date = ""; last_updated = ""; id=""; mnozstviSkladem = ""
                            }
                        }
                        // Text patří jen k právě uzavřenému tagu
                        text = ""
                    }
                }
                eventType = parser.next()
            }

        } catch (e: Exception) {
            // Any network or parsing error discards the items gathered so far and skips saving, so
            // the stored file keeps its earlier content.
            Log.e("AktualityManager", "Chyba při načítání feedu", e)
            return emptyList()
        }

        // The file is replaced with this run's list only, so a feed with no recent items stores an
        // empty array.
        ulozZmeny(context, zmeny)
        return zmeny
    }


    // ===== Uložení změn do JSON =====
    fun ulozZmeny(context: Context, zmeny: List<Zmena>) {
        val file = File(context.getExternalFilesDir(null), ZMENY_FILENAME)
        val json = gson.toJson(zmeny)
        // writeText replaces the whole file content rather than appending.
        file.writeText(json)
    }

    // ===== Načtení změn z JSON =====
    fun nactiZmeny(context: Context): List<Zmena> {
        val file = File(context.getExternalFilesDir(null), ZMENY_FILENAME)
        // A missing file gives an empty list, as does the "[]" written by inicializujSoubory.
        if (!file.exists()) return emptyList()

        val json = file.readText()
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Zmena
        // objects rather than generic maps.
        val type = object : com.google.gson.reflect.TypeToken<List<Zmena>>() {}.type
        return gson.fromJson(json, type)
    }

    // ===== Načtení aktuálních nezobrazených změn =====
    fun nactiNezobrazeneZmeny(context: Context): List<Zmena> {
        // Same format and decoding as nactiZmeny, but a different file; when that file does not
        // exist the result is an empty list.
        val file = File(context.getExternalFilesDir(null), "nezobrazene_zmeny.json")
        if (!file.exists()) return emptyList()

        val json = file.readText()
        val type = object : com.google.gson.reflect.TypeToken<List<Zmena>>() {}.type
        return gson.fromJson(json, type)
    }

}
