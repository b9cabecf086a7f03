/*
 * Shared helpers for the Robolectric tests: the paths StubServer is loaded with, access to the
 * app's preferences and external files, polling that runs the main looper while the app's threads
 * work, and builders for feed XML and Zmena values. Tests set flags with setFlags before building
 * activities, then wait on dialogWithTitle for the screen they expect.
 */
package cz.prisatec.app

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

const val VERSION_PATH = "/wp-content/uploads/2025/05/version.txt"
const val APK_PATH = "/wp-content/uploads/2025/05/app.apk"
const val FEED_PATH = "/wp-content/uploads/woo-feed/products.xml"

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences("prisatec_prefs", Context.MODE_PRIVATE)

fun setFlags(updateChecked: Boolean, introShown: Boolean) {
    // commit writes synchronously, so an activity built right after reads the new values.
    prefs().edit().putBoolean("update_checked", updateChecked).putBoolean("intro_shown", introShown).commit()
    // Clears the in-memory flag too, so a run earlier in the same process does not count as having
    // shown the intro.
    MainActivity.introShownThisRun = false
}

fun appFile(name: String) = File(app.getExternalFilesDir(null), name)

/** Runs the main looper, letting the app's own threads work, until [what] gives a value. */
fun <T : Any> waitFor(what: () -> T?): T {
    // 400 rounds with 10 ms sleeps give roughly four seconds plus idle time before failing.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * Only the latest dialog counts, and only while showing; a dismissed one gives null.
 */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogWithTitle(title: String): Dialog = waitFor {
    // Waits until the latest showing dialog carries this title, so an earlier dialog with another
    // title is passed over.
    shownDialog()?.takeIf { it.findViewById<TextView>(R.id.dialog_title)?.text == title }
}

fun stamp(time: LocalDateTime): String = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

fun feed(vararg items: String) = "<rss><channel>${items.joinToString("")}</channel></rss>".toByteArray()

/**
 * last_updated is left out when null and otherwise placed after any extra elements.
 */
fun item(id: String, title: String, lastUpdated: String?, more: String = "") =
    "<item><id>$id</id><title>$title</title>$more" +
        (lastUpdated?.let { "<last_updated>$it</last_updated>" } ?: "") + "</item>"

/**
 * Both timestamps are the same fixed moment, so comparisons do not depend on the clock.
 */
fun zmena(id: String, nazev: String, cena: String = "", sleva: String = "", dostupnost: String = "in_stock") =
    AktualityManager.Zmena(
        id = id, typ = "Feed", nazev = nazev, url = "https://www.shop.example/produkt/$id",
        datumZmeny = LocalDateTime.of(2026, 1, 5, 10, 0), datumZaznamu = LocalDateTime.of(2026, 1, 5, 10, 0),
        dostupnost = dostupnost, cenaText = cena, slevaText = sleva, mnozstviSkladem = ""
    )
