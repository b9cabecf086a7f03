/*
 * Works out which changes from AktualityManager are still unseen, keeping two separate records in
 * local storage: an action log in akce.json in the app's external files directory, and a set of
 * processed ids under "zpracovane_zmeny" in the "prisatec_prefs" preferences. ulozAkci appends to
 * the log. zpracujZmeny drops every change that has a logged action and overwrites
 * nezobrazene_zmeny.json with the rest. nactiNezobrazene filters the list that
 * AktualityManager.nactiNezobrazeneZmeny returns by the preference set, which the two oznac
 * methods fill.
 */
package cz.prisatec.app

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.LocalDateTime

object ZpracovatelZmen {

    /**
     * The one Gson instance serves both files, and LocalDateTime values such as casAkce are read
     * and written through AktualityManager's adapter.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(LocalDateTime::class.java, AktualityManager.LocalDateTimeAdapter())
        .create()

    private const val AKCE_FILENAME = "akce.json"
    private const val NEZOBRAZENE_FILENAME = "nezobrazene_zmeny.json"

    data class ZaznamAkce(
        val id: String,
        val casAkce: LocalDateTime,
        val typAkce: String  // "precist" nebo "smazat"
    )

    fun zpracujZmeny(context: Context) {
        val vsechnyZmeny = AktualityManager.nactiZmeny(context)
        val akce = nactiAkce(context)
        /**
         * Because this is a set, several actions for one id count as one.
         */
        val akceIds = akce.map { it.id }.toSet()

        /**
         * A change counts as not shown until any action exists for its id, whatever the action
         * type.
         */
        val nezobrazene = vsechnyZmeny.filter { !akceIds.contains(it.vytvorId) }

        Log.i("ZpracovatelZmen", "🔍 Změn celkem: ${vsechnyZmeny.size}, provedeno akcí: ${akce.size}")
        Log.i("ZpracovatelZmen", "🟢 Nezobrazených změn: ${nezobrazene.size}")

        // 💾 Ulož nezobrazené změny
        ulozNezobrazene(context, nezobrazene)
    }

    fun nactiAkce(context: Context): List<ZaznamAkce> {
        val soubor = File(context.getExternalFilesDir(null), AKCE_FILENAME)
        // Until the first action is saved, there is no file, so every change counts as not shown.
        if (!soubor.exists()) return emptyList()
        val json = soubor.readText()
        val type = object : TypeToken<List<ZaznamAkce>>() {}.type
        return gson.fromJson(json, type)
    }

    fun ulozAkci(context: Context, id: String, typAkce: String) {
        // The type is checked before the file is read, so a bad type leaves the log unchanged.
        if (typAkce != "precist" && typAkce != "smazat") {
            throw IllegalArgumentException("Neplatný typ akce: $typAkce")
        }

        // The whole log is read, extended and rewritten. Nothing is deduplicated, so acting twice
        // on one id stores two entries with different times.
        val existujici = nactiAkce(context).toMutableList()
        existujici.add(ZaznamAkce(id, LocalDateTime.now(), typAkce))
        val soubor = File(context.getExternalFilesDir(null), AKCE_FILENAME)
        soubor.writeText(gson.toJson(existujici))
    }

    // ✅ Pouze změny, které ještě nebyly zobrazeny
    fun nactiNezobrazene(context: Context): List<AktualityManager.Zmena> {
        val vsechna = AktualityManager.nactiNezobrazeneZmeny(context)
        // This set is separate from akce.json, so an id marked here is hidden even if no action
        // was ever logged for it.
        val zpracovane = context.getSharedPreferences("prisatec_prefs", Context.MODE_PRIVATE)
            .getStringSet("zpracovane_zmeny", emptySet()) ?: emptySet()
        return vsechna.filter { !zpracovane.contains(it.vytvorId) }
    }

    fun oznacJakoZobrazene(context: Context, vytvorId: String) {
        val prefs = context.getSharedPreferences("prisatec_prefs", Context.MODE_PRIVATE)
        // The set is copied before adding because Android forbids changing the instance that
        // getStringSet returns; apply() then saves in the background.
        val seznam = prefs.getStringSet("zpracovane_zmeny", emptySet())?.toMutableSet() ?: mutableSetOf()
        seznam.add(vytvorId)
        prefs.edit().putStringSet("zpracovane_zmeny", seznam).apply()
    }

    fun oznacVseJakoZobrazene(context: Context, zmeny: List<AktualityManager.Zmena>) {
        val prefs = context.getSharedPreferences("prisatec_prefs", Context.MODE_PRIVATE)
        val seznam = prefs.getStringSet("zpracovane_zmeny", emptySet())?.toMutableSet() ?: mutableSetOf()
        zmeny.forEach { seznam.add(it.vytvorId) }
        prefs.edit().putStringSet("zpracovane_zmeny", seznam).apply()
    }

    // ✅ Uložení nezobrazených změn
    fun ulozNezobrazene(context: Context, zmeny: List<AktualityManager.Zmena>) {
        val soubor = File(context.getExternalFilesDir(null), NEZOBRAZENE_FILENAME)
        // The file is replaced each time, so an empty list leaves it as an empty JSON array.
        soubor.writeText(gson.toJson(zmeny))
    }
}
