/*
 * Tests AktualityActivity, which lists the unseen changes, and DetailZmenyActivity, which shows
 * one product page. news saves the given changes as unseen and then builds the list. Each message
 * is a LinearLayout row whose TextViews the tests find by their text. The tests cover filtering
 * out shown changes, the detail link, deletion, price text taken from product names, the empty
 * state, and the script the detail WebView runs after a load.
 */
package cz.prisatec.app

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.texts

@RunWith(RobolectricTestRunner::class)
class NewsTest {

    private fun news(vararg zmeny: AktualityManager.Zmena): AktualityActivity {
        // Storing the changes first matters because the activity reads them while it is being
        // built.
        ZpracovatelZmen.ulozNezobrazene(app, zmeny.toList())
        return Robolectric.buildActivity(AktualityActivity::class.java).setup().get()
    }

    private val AktualityActivity.container get() = findViewById<LinearLayout>(R.id.containerZprav)

    private fun AktualityActivity.message(index: Int) = container.getChildAt(index) as LinearLayout

    /**
     * Returns the first child TextView whose text matches exactly. first throws
     * NoSuchElementException when there is none.
     */
    private fun LinearLayout.button(text: String) = (0 until childCount).map { getChildAt(it) }
        .first { it is TextView && it.text == text }

    @Test
    fun newsListsEachUnseenChangeAndItsDetailLinkOpensTheDetail() {
        val triko = zmena("7", "Triko", cena = "299", sleva = "249", dostupnost = "in_stock")
        // Change 8 is marked shown before the list is built, so only change 7 gets a row.
        ZpracovatelZmen.oznacJakoZobrazene(app, zmena("8", "Viděné").vytvorId)
        val activity = news(triko, zmena("8", "Viděné"))
        assertEquals(1, activity.container.childCount)
        assertEquals(
            listOf("ID produktu: 7", "Produkt: Triko", "Běžná cena: 299 Kč/kg", "Cena po slevě: 249",
                "Dostupnost: SKLADEM", "Datum aktualizace: 5.1.2026 10:00", "DETAIL PRODUKTU", "Smazat"),
            texts(activity.message(0))
        )

        // The detail link records a precist action, leaves no unseen changes, opens the detail
        // page with the product URL, and finishes the list.
        activity.message(0).button("DETAIL PRODUKTU").performClick()
        assertEquals("precist", ZpracovatelZmen.nactiAkce(app).single { it.id == triko.vytvorId }.typAkce)
        assertEquals(emptyList<Any>(), ZpracovatelZmen.nactiNezobrazene(app))
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(DetailZmenyActivity::class.java.name, detail.component?.className)
        assertEquals(triko.url, detail.getStringExtra("url"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteMarksShownRecordsAndRemovesTheMessage() {
        val a = zmena("1", "A")
        val activity = news(a, zmena("2", "B"))
        // Deleting removes the row at once, so change B moves to index 0. It also records a smazat
        // action and sets topbar_zavrit.
        activity.message(0).button("Smazat").performClick()
        assertEquals(1, activity.container.childCount)
        assertEquals("Produkt: B", texts(activity.message(0))[1])
        assertEquals("smazat", ZpracovatelZmen.nactiAkce(app).single().typAkce)
        assertEquals(listOf("2"), ZpracovatelZmen.nactiNezobrazene(app).map { it.id })
        assertTrue(prefs().getBoolean("topbar_zavrit", false))
    }

    @Test
    fun pricesFromTheNameAndTheEmptyList() {
        val activity = news(
            zmena("1", "Brambory 24,90 Kč/kg sleva"),
            zmena("2", "Mrkev", dostupnost = "out_of_stock")
        )
        // With no price fields, the regular price is taken from the name, including its unit. The
        // word sleva in the name makes the sale text "uvedena v názvu".
        assertEquals(listOf("Běžná cena: 24,90 Kč/kg", "Cena po slevě: uvedena v názvu"), texts(activity.message(0)).subList(2, 4))
        // With no price anywhere, both texts read neuvedena, and Kč/kg is still appended to the
        // regular price.
        assertEquals(
            listOf("Běžná cena: neuvedena Kč/kg", "Cena po slevě: neuvedena", "Dostupnost: VYPRODÁNO"),
            texts(activity.message(1)).subList(2, 5)
        )

        val empty = news()
        // An empty list shows a single placeholder text.
        assertEquals(listOf("Žádné zprávy k zobrazení."), texts(empty.container))
        empty.findViewById<Button>(R.id.btnZavrit).performClick()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun detailLoadsItsUrlAndHidesSiteChromeAfterEachLoad() {
        val url = "https://www.shop.example/produkt/7"
        val intent = Intent(app, DetailZmenyActivity::class.java).putExtra("url", url)
        val webView = Robolectric.buildActivity(DetailZmenyActivity::class.java, intent).setup().get()
            .findViewById<WebView>(R.id.webViewDetail)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // After a page finishes loading, a script that references .footer-wrapper is evaluated in
        // the page.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(".footer-wrapper"))

        val empty = Robolectric.buildActivity(DetailZmenyActivity::class.java).setup().get()
        // Without a url extra, nothing is loaded.
        assertNull(shadowOf(empty.findViewById<WebView>(R.id.webViewDetail)).lastLoadedUrl)
    }
}
