/*
 * Tests how AktualityManager parses and stores the feed, and how ZpracovatelZmen records actions.
 * fetch serves a feed built from item strings at FEED_PATH and runs ziskejZmenyZFeedu. That call
 * parses the items, keeps those inside a ten-day window and saves them. Later checks read storage
 * back through nactiZmeny and nactiNezobrazeneZmeny, so they depend on what the fetch saved.
 */
package cz.prisatec.app

import android.view.View
import android.widget.TextView
import cz.prisatec.app.ui.TopBarNotificationView
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    /**
     * Captured when the test instance is created. All stamps are relative to it, so the window
     * checks hold on any day the tests run.
     */
    private val now = LocalDateTime.now()

    private fun fetch(vararg items: String): List<AktualityManager.Zmena> {
        StubServer.serve(mapOf(FEED_PATH to feed(*items)))
        return AktualityManager.ziskejZmenyZFeedu(app)
    }

    @Test
    fun mainActivityFetchesTheFeedAndShowsTheNewCount() {
        setFlags(updateChecked = true, introShown = true)
        StubServer.serve(mapOf(FEED_PATH to feed(
            item("1", "Triko", stamp(now.minusHours(1))),
            item("2", "Džíny", stamp(now.minusDays(3))),
            item("3", "Stará bunda", stamp(now.minusDays(30)))
        )))
        // MainActivity fetches the feed on startup. The fetch completes asynchronously, so waitFor
        // polls until the bar is visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = activity.findViewById<TopBarNotificationView>(R.id.topBarNotification)
        val message = bar.findViewById<TextView>(R.id.notificationMessage)
        waitFor { message.text.takeIf { bar.visibility == View.VISIBLE } }
        // The 30-day-old item falls outside the window, which leaves two new items.
        assertEquals("Nové zprávy: 2", message.text)
        assertEquals(listOf("1", "2"), AktualityManager.nactiZmeny(app).map { it.id })
        assertEquals(listOf("1", "2"), AktualityManager.nactiNezobrazeneZmeny(app).map { it.id })
    }

    @Test
    fun theTenDayWindowKeepsItsBoundary() {
        val boundary = AktualityManager.ziskejKontrolniDatum()
        // The boundary is midnight ten days before today, not now minus 240 hours. A run at 15:00
        // on the 20th gives 00:00 on the 10th.
        assertEquals(now.toLocalDate().minusDays(10).atStartOfDay(), boundary)
        val kept = fetch(
            item("in", "Na hraně", stamp(boundary)),
            item("out", "Těsně před", stamp(boundary.minusSeconds(1)))
        )
        // The boundary is inclusive: a stamp exactly at it is kept, and one second earlier is
        // dropped.
        assertEquals(listOf("in"), kept.map { it.id })
        assertEquals(listOf("in"), AktualityManager.nactiZmeny(app).map { it.id })
    }

    @Test
    fun itemsWithoutAValidLastUpdatedAreDropped() {
        val kept = fetch(
            item("none", "Bez data", null, "<release_date>${now}+01:00</release_date>"),
            item("bad", "Špatné datum", "${now.toLocalDate()}T10:00:00"),
            item("ok", "Dobré", stamp(now))
        )
        assertEquals(listOf("ok"), kept.map { it.id })
    }

    @Test
    fun recordDateComesFromReleaseDateElseFromLastUpdated() {
        // Nanoseconds are cleared because the stamp written into the feed carries whole seconds.
        val updated = now.withNano(0).minusHours(2)
        val released = LocalDateTime.of(2025, 3, 1, 8, 30)
        val kept = fetch(
            item("a", "S vydáním", stamp(updated), "<release_date>2025-03-01T08:30:00+01:00</release_date>"),
            item("b", "Bez vydání", stamp(updated))
        )
        // datumZaznamu takes the local time from release_date, with the offset dropped, and falls
        // back to last_updated. datumZmeny always comes from last_updated.
        assertEquals(listOf(released, updated), kept.map { it.datumZaznamu })
        assertEquals(listOf(updated, updated), kept.map { it.datumZmeny })
    }

    @Test
    fun fieldsDoNotLeakFromOneItemToTheNext() {
        // If parsed fields were not reset between items, the first item's values would show up in
        // the second one.
        val kept = fetch(
            item("1", "Plné", stamp(now), "<link>https://www.shop.example/p/1</link><price>100</price>" +
                "<sale_price>80</sale_price><availability>in_stock</availability><stock_quantity>3</stock_quantity>"),
            item("2", "Prázdné", stamp(now))
        )
        with(kept[0]) {
            assertEquals(listOf("https://www.shop.example/p/1", "100", "80", "in_stock", "3"), listOf(url, cenaText, slevaText, dostupnost, mnozstviSkladem))
            // zmenaObsah names the kinds of change present, in a fixed order: price, sale, then
            // stock.
            assertEquals("Změna ceny, Sleva, Stav skladu", zmenaObsah)
        }
        with(kept[1]) {
            assertEquals(listOf("", "", "", "", "", ""), listOf(url, cenaText, slevaText, dostupnost, mnozstviSkladem, zmenaObsah))
        }
    }

    @Test
    fun aFailedOrBrokenFeedSavesNothingAndKeepsTheOldChanges() {
        AktualityManager.ulozZmeny(app, listOf(zmena("old", "Dřívější")))
        StubServer.serve(emptyMap())
        // A missing feed and a truncated XML both return an empty list. Neither overwrites the
        // changes saved earlier.
        assertEquals(emptyList<Any>(), AktualityManager.ziskejZmenyZFeedu(app))
        StubServer.serve(mapOf(FEED_PATH to "<rss><item><id>1</i".toByteArray()))
        assertEquals(emptyList<Any>(), AktualityManager.ziskejZmenyZFeedu(app))
        assertEquals(listOf("old"), AktualityManager.nactiZmeny(app).map { it.id })
    }

    @Test
    fun availabilityText() {
        val text = { dostupnost: String, mnozstvi: String ->
            zmena("1", "X", dostupnost = dostupnost).copy(mnozstviSkladem = mnozstvi).dostupnostText
        }
        // A numeric quantity decides the stock text: more than zero gives SKLADEM with the count,
        // even when the text says out_of_stock, and zero or less gives VYPRODÁNO. A non-numeric
        // quantity falls back to the availability text, compared case-insensitively. Blank input
        // gives neuvedeno, and unknown text is shown as it is.
        assertEquals("SKLADEM (3 ks)", text("out_of_stock", "3"))
        assertEquals("VYPRODÁNO", text("OUT_OF_STOCK", "0"))
        assertEquals("VYPRODÁNO", text("0", "-2"))
        assertEquals("SKLADEM", text("In_Stock", "mnoho"))
        assertEquals("neuvedeno", text(" ", ""))
        assertEquals("na objednávku", text("na objednávku", ""))
    }

    @Test
    fun actionsAndShownChanges() {
        // An unknown action name is rejected, and nothing is stored.
        assertThrows(IllegalArgumentException::class.java) { ZpracovatelZmen.ulozAkci(app, "1", "oblibit") }
        assertEquals(emptyList<Any>(), ZpracovatelZmen.nactiAkce(app))

        val zmeny = listOf(zmena("1", "A"), zmena("2", "B"), zmena("3", "C"), zmena("4", "D"))
        AktualityManager.ulozZmeny(app, zmeny)
        ZpracovatelZmen.ulozAkci(app, zmeny[0].vytvorId, "precist")
        ZpracovatelZmen.ulozAkci(app, zmeny[1].vytvorId, "smazat")
        // zpracujZmeny leaves out the changes that have an action recorded, so only 3 and 4 remain
        // unseen.
        ZpracovatelZmen.zpracujZmeny(app)
        assertEquals(listOf("3", "4"), AktualityManager.nactiNezobrazeneZmeny(app).map { it.id })

        ZpracovatelZmen.oznacJakoZobrazene(app, zmeny[2].vytvorId)
        assertEquals(listOf("4"), ZpracovatelZmen.nactiNezobrazene(app).map { it.id })

        ZpracovatelZmen.oznacVseJakoZobrazene(app, zmeny)
        assertEquals(emptyList<Any>(), ZpracovatelZmen.nactiNezobrazene(app))
        // The ids of changes marked as shown are collected in the zpracovane_zmeny preference set.
        assertTrue(prefs().getStringSet("zpracovane_zmeny", null)!!.containsAll(zmeny.map { it.vytvorId }))
    }
}
