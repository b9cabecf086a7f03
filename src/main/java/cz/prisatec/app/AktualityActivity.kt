/*
 * Builds one vertical block of text views and buttons for each record returned by
 * ZpracovatelZmen.nactiNezobrazene and appends it to containerZprav, or a single grey notice when
 * that list is empty. Opening the screen sets topbar_zavrit in prisatec_prefs to true. The detail
 * link and the delete button each pass the record's vytvorId to ZpracovatelZmen and then refresh
 * the TopBarNotificationView through nactiZmeny. The link goes on to open DetailZmenyActivity with
 * the record's url and finishes this screen, while delete only removes that record's block from
 * the container.
 */
package cz.prisatec.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cz.prisatec.app.ui.TopBarNotificationView

import java.time.format.DateTimeFormatter

class AktualityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aktuality)

        val topBar = findViewById<TopBarNotificationView>(R.id.topBarNotification)

        val containerZprav = findViewById<LinearLayout>(R.id.containerZprav)
        val zmeny = ZpracovatelZmen.nactiNezobrazene(this)

        // The flag is written on every onCreate, before any record is drawn and whether or not the
        // list is empty.
        val prefs = getSharedPreferences("prisatec_prefs", MODE_PRIVATE)
        prefs.edit().putBoolean("topbar_zavrit", true).apply()

        // With an empty list the loop below does nothing, so only this notice and the close button
        // remain.
        if (zmeny.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = "Žádné zprávy k zobrazení."
                setTextColor(Color.GRAY)
                setPadding(8, 16, 8, 16)
            }
            containerZprav.addView(emptyText)
        }

        for (zmena in zmeny) {
            // Each record gets its own block; the delete listener captures it so that exactly this
            // block can be removed later, and the bottom padding of 24 separates it from the next.
            val zprava = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 0, 0, 24)
            }

            // 🔢 ID produktu
            val idText = TextView(this).apply {
                text = "ID produktu: ${zmena.id}"
                textSize = 14f
                setTextColor(Color.DKGRAY)
            }

            // 🔹 Název produktu
            val nazevText = TextView(this).apply {
                text = "Produkt: ${zmena.nazev}"
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
            }

            // 💰 Běžná cena
            val bezneText = TextView(this).apply {
                // A blank cenaText falls back to a price taken from the name, which needs digits,
                // a comma, digits and then Kč/kg. For example, "Hovězí 189,90 Kč/kg" yields
                // 189,90, but "189 Kč/kg" has no comma, fails to match and shows "neuvedena" with
                // the unit still appended.
                val bezna = zmena.cenaText.ifBlank {
                    Regex("(\\d+,\\d+)\\s*Kč/kg").find(zmena.nazev)?.groupValues?.get(1) ?: "neuvedena"
                }
                text = "Běžná cena: $bezna Kč/kg"
                textSize = 14f
            }

            // ➖ Akční cena
            val slevaHodnota = zmena.slevaText.ifBlank {
                // A blank slevaText becomes "uvedena v názvu" only when the name contains "sleva"
                // in any letter case; otherwise it stays empty, and the next view shows
                // "neuvedena".
                if (zmena.nazev.contains("sleva", ignoreCase = true)) "uvedena v názvu" else ""
            }
            val slevaText = TextView(this).apply {
                text = "Cena po slevě: ${slevaHodnota.ifBlank { "neuvedena" }}"
                textSize = 14f
                setTextColor(Color.RED)
            }

            // 📦 Dostupnost
            val dostupnostText = TextView(this).apply {
                text = "Dostupnost: ${zmena.dostupnostText}"
                textSize = 14f
                // The text turns red only when dostupnostText contains VYPRODÁNO, compared without
                // regard to case.
                setTextColor(
                    if (zmena.dostupnostText.contains("VYPRODÁNO", ignoreCase = true))
                        Color.RED else Color.DKGRAY
                )
            }

            // 📊 Množství skladem
            val sklademText = TextView(this).apply {
                val mnozstvi = zmena.mnozstviSkladem.toIntOrNull()
                text = if (mnozstvi != null && mnozstvi > 0) {
                    "Množství skladem: $mnozstvi ks"
                } else {
                    "Množství skladem: neuvedeno"
                }
                textSize = 14f
                setTextColor(Color.DKGRAY)
            }

            // ⏱️ Datum aktualizace
            val datumAktu = TextView(this).apply {
                // Day and month are printed without leading zeros and the time in two-digit
                // 24-hour form, so day 5 of month 3 at 14:07 shows as 5.3. followed by the year
                // and 14:07.
                val format = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm")
                text = "Datum aktualizace: ${zmena.datumZmeny.format(format)}"
                textSize = 12f
                setTextColor(Color.BLUE)
            }

            // 🕓 Datum záznamu
            val datumZaznamu = TextView(this).apply {
                val format = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm")
                text = "Datum vytvoření: ${zmena.datumZaznamu.format(format)}"
                textSize = 12f
                setTextColor(Color.GRAY)
            }

            // 🔗 Odkaz na detail
            val btnDetail = TextView(this).apply {
                text = "DETAIL PRODUKTU"
                textSize = 15f
                setTextColor(Color.BLUE)
                paint.isUnderlineText = true
                setOnClickListener {
                    // Ulož akci "precist" a uzavři oznámení
                    ZpracovatelZmen.ulozAkci(this@AktualityActivity, zmena.vytvorId, "precist")
                    ZpracovatelZmen.zpracujZmeny(this@AktualityActivity)
                    ZpracovatelZmen.oznacJakoZobrazene(this@AktualityActivity, zmena.vytvorId)
                    topBar.nactiZmeny(this@AktualityActivity)


                    // finish() after startActivity takes this list off the back stack, so Back
                    // from the detail screen does not return here.
                    startActivity(Intent(this@AktualityActivity, DetailZmenyActivity::class.java).apply {
                        putExtra("url", zmena.url)
                    })
                    finish()
                }
            }

            // ❌ Smazat
            val btnSmazat = Button(this).apply {
                text = "Smazat"
                setBackgroundColor(Color.parseColor("#008080"))
                setTextColor(Color.WHITE)
                setOnClickListener {
                    // The block is removed from the view directly, without reloading the list. The
                    // record is marked as shown and the bar refreshed before the "smazat" action
                    // is saved.
                    ZpracovatelZmen.oznacJakoZobrazene(this@AktualityActivity, zmena.vytvorId)
                    topBar.nactiZmeny(this@AktualityActivity)
                    ZpracovatelZmen.ulozAkci(this@AktualityActivity, zmena.vytvorId, "smazat")
                    val prefs = getSharedPreferences("prisatec_prefs", MODE_PRIVATE)
                    prefs.edit().putBoolean("topbar_zavrit", true).apply()
                    containerZprav.removeView(zprava)
                }
            }

            // sklademText, datumZaznamu and idText are built, but only idText is added to the layout;
            // the other two never appear.
            zprava.addView(idText)
            // The order of these addView calls is the order in which the rows appear, from top to
            // bottom.
            zprava.addView(nazevText)
            zprava.addView(bezneText)
            zprava.addView(slevaText)
            zprava.addView(dostupnostText)
            zprava.addView(datumAktu)
            zprava.addView(btnDetail)
            zprava.addView(btnSmazat)

            containerZprav.addView(zprava)
        }

        // Closing only finishes the activity and changes no records or preferences.
        findViewById<Button>(R.id.btnZavrit).setOnClickListener {
            finish()
        }
    }
}
