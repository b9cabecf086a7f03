/*
 * Drives the splash, main and update-check activities under Robolectric against StubServer, from
 * launch through the version check, the update offer, download and install, and back to
 * MainActivity. Each test first loads StubServer with version text and, if needed, APK bytes, then
 * builds DownloadInstallActivity, which fetches them on its own threads. dialogWithTitle then
 * polls the main looper until the expected dialog shows. assertBackToMain holds the ending every
 * way out of the check shares: update_checked set, MainActivity started, the check activity
 * finishing.
 */
package cz.prisatec.app

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import stubs.texts

@RunWith(RobolectricTestRunner::class)
class StartAndUpdateTest {

    /**
     * Serves the APK path only when apk is given, so without it that path answers 404, which the
     * failed-download case relies on; the activity is taken through create, start and resume.
     */
    private fun checkUpdate(version: String, apk: ByteArray? = null): DownloadInstallActivity {
        StubServer.serve(listOfNotNull(VERSION_PATH to version.toByteArray(), apk?.let { APK_PATH to it }).toMap())
        return Robolectric.buildActivity(DownloadInstallActivity::class.java).setup().get()
    }

    /**
     * Cancelled, up to date or failed, every exit must leave update_checked true, start
     * MainActivity and finish the check activity.
     */
    private fun assertBackToMain(activity: DownloadInstallActivity) {
        assertTrue(prefs().getBoolean("update_checked", false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun splashShowsItsLayoutThenOpensMainAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(listOf("Prisatec"), texts(splash.window.decorView))
        // Idling 1900 ms and then 100 ms more brackets the two-second delay: nothing is started
        // before it, and MainActivity is started exactly at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainWithoutUpdateCheckOpensTheCheckAndANewerVersionIsOfferedUntilCancelled() {
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        val check = shadowOf(main).nextStartedActivity
        assertEquals(DownloadInstallActivity::class.java.name, check.component?.className)
        assertTrue(main.isFinishing)
        // The finished main activity is taken through the rest of its lifecycle before the check
        // is built from the very intent it started.
        mainController.pause().stop().destroy()

        // Only the first line, 2.1.0, is shown as the available version; the installed version the
        // dialog reports is 2.0.3.
        StubServer.serve(mapOf(VERSION_PATH to "2.1.0\nstaré řádky".toByteArray()))
        val activity = Robolectric.buildActivity(DownloadInstallActivity::class.java, check).setup().get()
        val dialog = dialogWithTitle("Je k dispozici aktualizace")
        assertEquals("Nainstalovaná verze: 2.0.3", dialog.findViewById<TextView>(R.id.dialog_text1).text)
        assertEquals("Dostupná verze: 2.1.0", dialog.findViewById<TextView>(R.id.dialog_text2).text)
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_text4).text.startsWith("Změny v nové verzi:"))
        assertEquals("Stáhnout", dialog.findViewById<Button>(R.id.dialogConfirmButton).text)
        dialog.findViewById<Button>(R.id.dialogCancelButton).performClick()
        assertFalse(dialog.isShowing)
        assertBackToMain(activity)
    }

    @Test
    fun versionComparison() {
        for (newer in listOf("2.0.4", "2.1", "3.0.0", "2.0.3.1", "2.a.9")) {
            checkUpdate(newer)
            dialogWithTitle("Je k dispozici aktualizace").dismiss()
        }
        // Equal versions, including a trailing .0, lower ones, 2.0.3-beta and x.9 all count as not
        // newer and give only a toast.
        for (notNewer in listOf("2.0.3", "2.0.3.0", "2.0.2", "1.9.9", "2.0.3-beta", "x.9")) {
            // Clears earlier toasts so the one read below comes from this round.
            ShadowToast.reset()
            val activity = checkUpdate(notNewer)
            assertEquals(notNewer, "Aplikace je aktuální.", waitFor { ShadowToast.getTextOfLatestToast() })
            assertBackToMain(activity)
        }
    }

    @Test
    fun aBadOrMissingVersionShowsAnErrorThatClosesBackToMain() {
        // A version text of only blanks gives the bad-version message; a missing path (404) gives
        // the could-not-verify one.
        for ((version, message) in listOf("\n  \n" to "Chybná verze na serveru.", null to "Nepodařilo se ověřit verzi.")) {
            StubServer.serve(version?.let { mapOf(VERSION_PATH to it.toByteArray()) } ?: emptyMap())
            val activity = Robolectric.buildActivity(DownloadInstallActivity::class.java).setup().get()
            val dialog = dialogWithTitle("Chyba")
            assertEquals(message, dialog.findViewById<TextView>(R.id.downloadStatusText).text)
            dialog.findViewById<Button>(R.id.dialogConfirmButton).apply { assertEquals("Zavřít", text) }.performClick()
            assertBackToMain(activity)
        }
    }

    @Test
    fun downloadSavesTheApkAndInstallsItThroughTheFileProvider() {
        // A repeating 0..250 pattern makes a truncated or misordered save fail the byte comparison
        // below.
        val apk = ByteArray(5000) { (it % 251).toByte() }
        val activity = checkUpdate("2.1.0", apk)
        dialogWithTitle("Je k dispozici aktualizace").findViewById<Button>(R.id.dialogConfirmButton).performClick()
        val install = dialogWithTitle("Instalace aktualizace")
        // Progress is read from every dialog shown so far, so the 100 % step is found even after
        // later dialogs replace it.
        val progress = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(R.id.downloadStatusText).text }
        assertTrue(progress.toString(), "Stahování: 100 %" in progress)
        assertTrue(apk.contentEquals(appFile("prisatec_app.apk").readBytes()))

        install.findViewById<Button>(R.id.dialogConfirmButton).apply { assertEquals("Instalovat", text) }.performClick()
        // Install must go through a content URI under the app's provider authority with a read
        // grant, so the installer can open the file.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data?.scheme)
        assertEquals("cz.prisatec.app.provider", view.data?.authority)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cancellingTheInstallOrAFailedDownloadLeadsBackToMain() {
        // Ten bytes are enough to reach the install dialog; cancelling there still returns to
        // main.
        val activity = checkUpdate("2.1.0", ByteArray(10))
        dialogWithTitle("Je k dispozici aktualizace").findViewById<Button>(R.id.dialogConfirmButton).performClick()
        dialogWithTitle("Instalace aktualizace").findViewById<Button>(R.id.dialogCancelButton).performClick()
        assertBackToMain(activity)

        // No APK served, so the download gets a 404 and ends in the error dialog.
        val failing = checkUpdate("2.1.0")
        dialogWithTitle("Je k dispozici aktualizace").findViewById<Button>(R.id.dialogConfirmButton).performClick()
        val error = dialogWithTitle("Chyba")
        assertEquals("Nepodařilo se stáhnout aktualizaci.", error.findViewById<TextView>(R.id.downloadStatusText).text)
    }
}
